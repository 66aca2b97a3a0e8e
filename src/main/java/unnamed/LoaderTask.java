package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/* Sends the pending purchase to the billing service in the background. Coins are granted only when the service
 * answers paid: the package's coins, or 10 for sending the game's link to a phone number, which is then stored.
 * Ends state 16 with the result banner in state 14. */
public final class LoaderTask implements Runnable {
    public void run() {
        boolean paid = false;
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(ItemCatalog.billingUrl);
            connection.setRequestMethod(HttpConnection.POST);
            DataOutputStream out = connection.openDataOutputStream();
            out.writeUTF(ItemCatalog.pendingKey);
            out.writeUTF(ItemCatalog.pendingTarget);
            out.close();
            DataInputStream in = connection.openDataInputStream();
            paid = connection.getResponseCode() == HttpConnection.HTTP_OK && in.readByte() == 1;
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        if (paid) {
            if (ItemCatalog.pendingTarget.equals(ItemCatalog.category)) {
                GameController.addCoins(GameData.thresholds[GameController.selectedIndex]);
            } else {
                GameController.addCoins(10L);
                // The game menu reaches the number entry even when all numbers are stored
                if (GameController.storedCount < GameController.storedStrings.length) {
                    GameController.storedStrings[GameController.storedCount++] = ItemCatalog.pendingKey;
                }
                GameController.buildResultMenu();
            }
            GameController2.saveRecords(false);
        }
        GameController.bannerSprite = GameController.sprites[paid ? 28 : 29];
        ItemCatalog.loading = false;
        GameController.setState((byte) 14, null);
    }
}
