/*
 * Runs a screen flow that hands one selected item from one device to another over Bluetooth.
 * startMode picks the host (sending) or client (receiving) path, clears every static link and
 * creates a fresh session. update is then called repeatedly and advances a small state machine by
 * polling the session, while render draws the screen for the current state. The host path runs
 * HOST, SELECT, SEND, WAIT and the client path runs CLIENT, RECEIVE, DONE. The payload is the
 * sender's frame time followed by the serialized item, and the receiver uses it to move the item's
 * times onto its own clock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class BluetoothSync {
    /**
     * Used only by the static initializer to number the states one after another.
     */
    private static byte stateCounter;
    private static byte STATE_SELECT;
    private static byte STATE_SEND;
    private static byte STATE_WAIT;
    private static byte STATE_RECEIVE;
    private static byte STATE_DONE;
    /**
     * Current state id; it is -1 until startMode runs, so render draws only the background and
     * update reacts only to the cancel key.
     */
    private static byte state;
    /**
     * Set to 1 by startMode; the payload is packed and unpacked only while it is 1.
     */
    private static byte active;
    /**
     * Shared with whichever link startMode creates; update reads its flags to decide when to move
     * on.
     */
    private static BluetoothSession session;
    /**
     * After startMode at most one of clientLink and hostLink is non-null, matching the chosen
     * path; each is stopped and cleared when its flow ends or is cancelled.
     */
    private static ClientLink clientLink;
    private static BluetoothScanner hostLink;
    /**
     * Built lazily in SELECT from the session's discovered services and stays null until the first
     * service appears.
     */
    private static ScrollList serviceList;
    public static final byte STATE_HOST;
    public static final byte STATE_CLIENT;

    public BluetoothSync() {
    }

    static {
        // state ids are handed out in order, following STATE_HOST
        stateCounter = (byte)(stateCounter + 1);
        STATE_HOST = 0;
        // stateCounter was first raised to 1, so this yields SELECT 1, SEND 2, WAIT 3, CLIENT 4,
        // RECEIVE 5 and DONE 6, all distinct from HOST 0.
        STATE_SELECT = stateCounter++;
        STATE_SEND = stateCounter++;
        STATE_WAIT = stateCounter++;
        STATE_CLIENT = stateCounter++;
        STATE_RECEIVE = stateCounter++;
        STATE_DONE = stateCounter++;
        state = -1;
        active = -1;
    }

    /**
     * All links are cleared before a new session is made, so objects from a previous run are
     * dropped; only HOST and CLIENT create a session and a link.
     */
    public static void startMode(byte state, byte gardenSlot) {
        BluetoothSync.state = state;
        active = 1;
        session = null;
        clientLink = null;
        hostLink = null;
        serviceList = null;
        if(state == STATE_HOST) {
            session = new BluetoothSession();
            hostLink = new BluetoothScanner(session);
        } else if(state == STATE_CLIENT) {
            session = new BluetoothSession();
            clientLink = new ClientLink(session);
        }

    }

    /**
     * Each call moves at most one state forward; cancelAllowed stays true only in HOST, SELECT and
     * CLIENT, so the action key aborts the flow only in those three states.
     */
    public static void update() {
        boolean cancelAllowed = true;
        if(state == STATE_HOST) {
            // Waits for a ready, closed session with no status and no inquiry running before
            // starting a device search.
            if(session.isReady() && session.getStatus() == null && session.isClosed() && !session.isInquiryStarted()) {
                hostLink.restartSearch();
                state = STATE_SELECT;
                GameController.needsRedraw = true;
            }
        } else if(state == STATE_SELECT) {
            // Rebuilds the list whenever the service count grows, so devices found later still
            // appear; rows follow the map's key-array order, which the selection lookup below
            // relies on.
            if(session.getServices() != null && (serviceList == null || session.getServices().size > serviceList.getItemCount())) {
                MultiTypeMap services = session.getServices();
                FontText[] lines = new FontText[services.size];

                for(int index = 0; index < services.size; ++index) {
                    String name = (String)services.getValueObject(services.getByteKeys()[index]);
                    lines[index] = new FontText(name.toLowerCase());
                }

                ScrollList list = new ScrollList(lines);
                list.setOrigin((short)-1, (short)-2);
                list.setHeader(GameController.getSprite(168));
                serviceList = list;
                GameController.needsRedraw = true;
            }

            if(serviceList != null) {
                serviceList.handleInput();
                // isClosed: the scanner waits for the choice; chosen before that, its wait would swallow it
                if(serviceList.getItemCount() > 0 && KeyInput.anyKey && session.isInquiryDone() && session.isClosed()) {
                    KeyInput.reset();

                    try {
                        // Payload layout is an 8-byte frame time followed by the item's own
                        // serialization; the receiver reads them back in this order.
                        if(active == 1) {
                            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                            DataOutputStream dataOut = new DataOutputStream(byteOut);
                            dataOut.writeLong(Midlet.lastFrameTime);
                            // A null selection would throw NullPointerException at writeTo, and
                            // the catch below turns it into a RuntimeException.
                            Item item = Actions.targetSlot.getSelected();
                            item.writeTo(dataOut);
                            byteOut.close();
                            session.setData(byteOut.toByteArray());
                        }
                    } catch (Exception exception) {
                        // Packing failures are rethrown unchecked, so the state never reaches
                        // SEND.
                        throw new RuntimeException("Bluetooth dataPack(): " + exception.toString());
                    }

                    // Maps the chosen row back to its key: row i was built from getByteKeys()[i],
                    // so selecting row 2 picks the third key in insertion order.
                    byte serviceKey = session.getServices().getByteKeys()[serviceList.getSelected()];
                    String target = (String)session.getServices().getValueObject(serviceKey);
                    hostLink.setTarget(target);
                    state = STATE_SEND;
                    GameController.needsRedraw = true;
                }
            }
        } else if(state == STATE_SEND) {
            cancelAllowed = false;
            // Once the session reports the data received, the item is taken out of the slot and
            // records are saved, so the sent item no longer exists locally.
            if(session.isReceived()) {
                if(active == 1) {
                    Actions.targetSlot.setSelected((Item)null);
                }

                GameController2.saveRecords(false);
                state = STATE_WAIT;
                GameController.needsRedraw = true;
            }
        } else if(state == STATE_WAIT) {
            cancelAllowed = false;
            // Any key leaves the flow; this is the only place where a successful host run shuts
            // its link down.
            if(KeyInput.anyKey) {
                KeyInput.reset();
                ScreenManager.open(ScreenManager.COMMAND_44, (byte)-1);
                GamePlay.changeMode((byte)6);
                if(hostLink != null) {
                    hostLink.shutdown();
                    hostLink = null;
                }
            }
        } else if(state == STATE_CLIENT) {
            // Moves on once the session is ready and reports its side sent.
            if(session.isReady() && session.isSent()) {
                state = STATE_RECEIVE;
                GameController.needsRedraw = true;
            }
        } else if(state == STATE_RECEIVE) {
            cancelAllowed = false;
            if(session.getData() != null) {
                // The client link is stopped as soon as data arrives and before unpacking, so it
                // is released even if unpacking fails.
                if(clientLink != null) {
                    clientLink.stop();
                    clientLink = null;
                }

                try {
                    if(active == 1) {
                        ByteArrayInputStream byteIn = new ByteArrayInputStream(session.getData());
                        DataInputStream dataIn = new DataInputStream(byteIn);
                        long remoteTime = dataIn.readLong();
                        Item item = Item.read(dataIn);
                        // move the received item's times onto the local clock
                        long timeOffset = Midlet.lastFrameTime - remoteTime;
                        // For example, a local time of 10000 and a remote time of 4000 give
                        // timeOffset 6000, so shiftTimes receives -6000.
                        item.getMount().shiftTimes(-timeOffset);
                        // The received item replaces whatever the slot held, then it is saved and
                        // selected in the garden.
                        Actions.targetSlot.setSelected(item);
                        GameController2.saveRecords(false);
                        GamePlay.garden.selectUnit(Actions.targetSlot);
                        byteIn.close();
                    }
                } catch (Exception exception) {
                    // Unpacking errors are only printed and the flow still reaches DONE; if the
                    // failure comes before setSelected, the slot is left unchanged.
                    exception.printStackTrace();
                }

                state = STATE_DONE;
                GameController.needsRedraw = true;
            }
        } else if(state == STATE_DONE) {
            cancelAllowed = false;
            if(KeyInput.anyKey) {
                KeyInput.reset();
                ScreenManager.open(ScreenManager.COMMAND_44, (byte)-1);
                GamePlay.changeMode((byte)6);
            }
        }

        // The cancel path stops an inquiry that is still running before shutting the host link
        // down, then stops any client link; both references are cleared.
        if(cancelAllowed && KeyInput.action) {
            KeyInput.reset();
            ScreenManager.open(ScreenManager.COMMAND_44, (byte)-1);
            GamePlay.changeMode((byte)6);
            if(hostLink != null) {
                if(session.isInquiryStarted() && !session.isInquiryDone()) {
                    hostLink.stopInquiry();
                }

                hostLink.shutdown();
                hostLink = null;
            }

            if(clientLink != null) {
                clientLink.stop();
                clientLink = null;
            }
        }

    }

    /**
     * Each state draws a header sprite at the top, one for the host path and another for the
     * client path, plus a status sprite mid-screen; SEND and RECEIVE, where update reads no keys,
     * draw no button row.
     */
    public static void render(Graphics g) {
        GameController.drawMenuBackground(g);
        if(state == STATE_HOST) {
            GameController.getSprite(182).draw(g, -199, FontText.fontHeight >> 1);
            GameController.getSprite(164).draw(g, -199, Screen.screenHeight >> 1);
            GameController.drawButtonRow(g, -1, -1, 12);
        } else if(state == STATE_SELECT) {
            GameController.getSprite(182).draw(g, -199, FontText.fontHeight >> 1);
            if(serviceList != null) {
                serviceList.paint(g);
                // Requests another frame while the list animates so the animation keeps advancing.
                if(serviceList.isAnimating()) {
                    GameController.needsRedraw = true;
                }

                GameController.drawButtonRow(g, 7, -1, 12);
            } else if(session.isInquiryDone()) {
                GameController.getSprite(171).draw(g, -199, Screen.screenHeight >> 1);
                GameController.drawButtonRow(g, -1, -1, 12);
            } else {
                GameController.getSprite(164).draw(g, -199, Screen.screenHeight >> 1);
                GameController.drawButtonRow(g, -1, -1, 12);
            }
        } else if(state == STATE_SEND) {
            GameController.getSprite(182).draw(g, -199, FontText.fontHeight >> 1);
            GameController.getSprite(169).draw(g, -199, Screen.screenHeight >> 1);
        } else if(state == STATE_WAIT) {
            GameController.getSprite(182).draw(g, -199, FontText.fontHeight >> 1);
            GameController.getSprite(170).draw(g, -199, Screen.screenHeight >> 1);
            GameController.drawButtonRow(g, 13, -1, -1);
        } else if(state == STATE_CLIENT) {
            GameController.getSprite(183).draw(g, -199, FontText.fontHeight >> 1);
            GameController.getSprite(165).draw(g, -199, Screen.screenHeight >> 1);
            GameController.drawButtonRow(g, -1, -1, 12);
        } else if(state == STATE_RECEIVE) {
            GameController.getSprite(183).draw(g, -199, FontText.fontHeight >> 1);
            GameController.getSprite(166).draw(g, -199, Screen.screenHeight >> 1);
        } else if(state == STATE_DONE) {
            GameController.getSprite(183).draw(g, -199, FontText.fontHeight >> 1);
            GameController.getSprite(167).draw(g, -199, Screen.screenHeight >> 1);
            GameController.drawButtonRow(g, 13, -1, -1);
        }

    }
}
