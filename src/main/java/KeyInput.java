/**
 * Tracks keys as bit masks, one bit per key. Each update() takes the next mask from a six-slot
 * ring queue, or idleKeys when the queue is empty. It works out which bits just went down and
 * watches for the same keys being pressed twice in quick succession. isHeld and isJustPressed read
 * what the last update produced, so within a frame they are meaningful only after update().
 * toKeyMask turns key codes into the bits.
 */
public final class KeyInput {
    private static int currentKeys;
    private static int pressedKeys;
    private static int doubleTapKeys;
    private static int lastTapKeys;
    private static int tapCounter;
    public static int idleKeys;
    /**
     * Ring buffer read from queueHead; it counts as empty when head equals tail.
     */
    private static int[] keyQueue = new int[6];
    private static int queueTail;
    private static int queueHead;

    public static void reset() {
        currentKeys = 0;
        pressedKeys = 0;
        doubleTapKeys = 0;
        lastTapKeys = 0;
        tapCounter = 0;
        idleKeys = 0;
        for (int i = 0; i < keyQueue.length; i++) {
            keyQueue[i] = 0;
        }
        queueHead = 0;
        queueTail = 0;
    }

    private static int pollKey() {
        if (queueTail == queueHead) {
            return idleKeys;
        }
        int value = keyQueue[queueHead];
        queueHead = (queueHead + 1) % keyQueue.length;
        return value;
    }

    public static void update() {
        int incoming = pollKey();
        // Keeps only bits that were absent on the previous update: current 0101 and incoming 0110
        // give 0010.
        pressedKeys = (currentKeys ^ -1) & incoming;
        currentKeys = incoming;
        tapCounter += 1;
        if (pressedKeys != 0) {
            // the same key pressed again within a few updates counts as a double tap
            if ((lastTapKeys != 0) && (tapCounter < 4) && (lastTapKeys == pressedKeys)) {
                doubleTapKeys = pressedKeys;
                lastTapKeys = 0;
            } else {
                // A first tap or a different key restarts the window at 0. The counter is raised
                // before the check, so a repeat counts as a double tap only on the next 1 to 3
                // updates.
                tapCounter = 0;
                doubleTapKeys = 0;
                lastTapKeys = pressedKeys;
            }
        } else if (doubleTapKeys != 0) {
            doubleTapKeys = 0;
        }

    }

    public static boolean isHeld(int mask) {
        if ((currentKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isJustPressed(int mask) {
        // A zero mask asks whether nothing at all was newly pressed on this update.
        if ((mask == 0) && (pressedKeys == 0)) {
            return true;
        }
        if ((pressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    // maps game actions and key codes to the bit masks used above
    public static int toKeyMask(int keyCode) {
        // Codes 1 to 5 share masks with digit keys 50, 56, 52, 54 and 53. Unlisted codes give 0,
        // which isHeld never matches.
        switch (keyCode) {
            case -1: {
                return 524288;
            }
            case 1:
            case 50: {
                return 1;
            }
            case 2:
            case 56: {
                return 2;
            }
            case 3:
            case 52: {
                return 4;
            }
            case 4:
            case 54: {
                return 8;
            }
            case 5:
            case 53: {
                return 262144;
            }
            case 6: {
                return 65536;
            }
            case 7: {
                return 131072;
            }
            case 35: {
                return 32768;
            }
            case 42: {
                return 16384;
            }
            case 48: {
                return 16;
            }
            case 49: {
                return 32;
            }
            case 51: {
                return 128;
            }
            case 55: {
                return 2048;
            }
            case 57: {
                return 8192;
            }
        }
        return 0;
    }
}
