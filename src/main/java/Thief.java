import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. The first start builds the canvas, reads the unlock and the level reached, and runs
 * the frame loop in its own thread. Later starts after a pause only show the canvas again.
 */
public final class Thief extends MIDlet {
    public static Thief instance;
    private ThiefGameCanvas canvas;

    public Thief() {
        instance = this;
    }

    protected final void startApp() {
        if (canvas == null) {
            canvas = new ThiefGameCanvas(this);
            canvas.loadSave();
            // The "THIEF" store holds one record with the level reached, written on exit.
            try {
                RecordStore store = RecordStore.openRecordStore("THIEF", true);
                if (store.getNumRecords() > 0) {
                    ThiefGameCanvas.level = store.getRecord(1)[0];
                }
                store.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        try {
            RecordStore store = RecordStore.openRecordStore("THIEF", true);
            byte[] data = new byte[]{(byte) ThiefGameCanvas.level};
            if (store.getNumRecords() < 1) {
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        notifyDestroyed();
    }
}
