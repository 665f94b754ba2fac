/*
 * Runs the game as a MIDlet: on construction it loads the saved high scores and builds the
 * GameCanvas, which it shows when started. It keeps two RMS stores, fifteen int scores in
 * STARSCORE and one unlocked-level byte in LOCKEDLEVEL, each as record 1. It also offers vibration
 * through the Nokia API, falling back to the standard Display call. The getters create their
 * record on first use, so each must run before its setter can overwrite record 1.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BowlingWizardMidlet
    extends MIDlet {

    private GameCanvas screen;
    Display display;

    /**
     * Fifteen scores, stored as 60 bytes of big-endian ints; getHighScores fills the array and
     * setHighScore writes it back.
     */
    int[] highScores = new int[15];

    public BowlingWizardMidlet() {
        // On a fresh store the first call creates the zeroed record and the second call reads it
        // back.
        getHighScores();
        System.out.println("highscore " + highScores[0]);

        getHighScores();
        System.out.println("highscore " + highScores[0]);

        screen = new GameCanvas(this);
        display = Display.getDisplay(this);
    }

    public void startApp() {
        display.setCurrent(screen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Does nothing unless the scene's vibrateOn is set.
     */
    public void vibrate() {
        if (screen.scene.vibrateOn) {
            try {
                // Nokia
                String dir = "com.nokia.mid.ui.DeviceControl";
                // Class.forName throws if the Nokia class is absent, which sends control to the
                // standard 300 ms Display.vibrate instead.
                Class.forName(dir);
                DeviceControl.startVibra(100, 1000);
            } // Other
            catch (Exception ex) {
                display.vibrate(300);
            }
        }
    }

    public void getHighScores() {
        try {
            /*
             * This method retrieves the high scores data from the
             * record store.
             */

            //get store container
            RecordStore rs = RecordStore.openRecordStore("STARSCORE", true);
            byte[] buff;

            //set hi scores
            highScores = new int[15];

            // The array is cleared only after the store opens, so a failure to open keeps the old
            // scores, while a later failure leaves zeros or a partial read.
            if (rs.getNumRecords() == 0) { //no score recorded yet

                ByteArrayOutputStream bais = new ByteArrayOutputStream(5 * 3 * 4);
                DataOutputStream dis = null;
                dis = new DataOutputStream(bais);
                for (int i = 0; i < 15; i++) {
                    dis.writeInt(0); //set all 0
                }

                buff = bais.toByteArray();
                dis.close();
                bais.close();

                // In a new store the first record added gets id 1, which the read below and
                // setHighScore both use.
                rs.addRecord(buff, 0, buff.length);

            }
            else {

                System.out.println("readig highscore...");
                buff = rs.getRecord(1);
                DataInputStream inStr = new DataInputStream(new ByteArrayInputStream(buff, 0, buff.length));
                for (int i = 0; i < 15; i++) {
                    highScores[i] = inStr.readInt();
                }
                inStr.close();

            }
            rs.closeRecordStore();
        }
        catch (Exception e) {
            System.out.println(" ERROR  :" + e);

        }
    }

    /**
     * Returns the stored unlocked-level count, creating it as 3 on first use, or returns 0 if the
     * store cannot be used.
     */
    public byte getLockedLevel() {
        try {
            RecordStore rs;
            byte[] buff;

            rs = RecordStore.openRecordStore("LOCKEDLEVEL", true);

            if (rs.getNumRecords() == 0) { //no level recorded yet
                buff = new byte[1];
                buff[0] = 3;
                rs.addRecord(buff, 0, buff.length);

                rs.closeRecordStore();
                return 3; // 3 UNLOCKED LEVELS BY DEFAULT
            }

            buff = rs.getRecord(1);
            rs.closeRecordStore();
            return buff[0];

        }
        catch (Exception e) {
            System.out.println(" ERROR  :" + e);

        }
        return 0;
    }

    public void setLockedLevel(byte level) {
        try {
            RecordStore rs;
            byte[] buff;

            rs = RecordStore.openRecordStore("LOCKEDLEVEL", true);
            buff = new byte[1];
            buff[0] = level;

            // Record 1 must already exist, which getLockedLevel ensures; otherwise setRecord
            // throws and the empty catch drops the change.
            rs.setRecord(1, buff, 0, buff.length);
            rs.closeRecordStore();
        }
        catch (Exception e) {}
    }

    /**
     * Writes all fifteen scores over record 1; any error is discarded, so a failed save goes
     * unreported.
     */
    public void setHighScore() {
        try {

            //get store container
            RecordStore rs = RecordStore.openRecordStore("STARSCORE", true);

            ByteArrayOutputStream bais = new ByteArrayOutputStream(5 * 3 * 4);
            DataOutputStream dis = new DataOutputStream(bais);

            for (int i = 0; i < 15; i++) {
                dis.writeInt(highScores[i]);
            }
            dis.flush();
            dis.close();

            byte buff[] = bais.toByteArray();

            bais.close();

            //Save scores here...
            rs.setRecord(1, buff, 0, buff.length);

            rs.closeRecordStore();
        }
        catch (Exception e) {}
    }
}
