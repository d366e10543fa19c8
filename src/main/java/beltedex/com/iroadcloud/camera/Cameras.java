/*
 * Keeps one process-wide list of cameras in a static Vector, shared by every Cameras instance,
 * while each instance has its own read cursor. Callers walk the list with First and then Next
 * until null; UpdateCamera replaces by id and clearAll empties it. Every method swallows
 * exceptions and returns null, 0 or nothing instead.
 */
package beltedex.com.iroadcloud.camera;

import java.util.Vector;

public class Cameras {
    private static final String TAG = "Cameras";

    private static Vector<Camera> cameras = new Vector<Camera>();

    /**
     * Per-instance index into the shared list; only First sets it to 0, so calling Next before
     * First starts from element 1.
     */
    private int current = 0;


    public Camera First() {
        try {
            if (cameras.size() > 0) {
                current = 0;
                return cameras.elementAt(0);
            } else {
                return null;
            }
        } catch (Exception efirst) {
            return null;
        }
    }

    public Camera Next() {
        try {
            // At the end the cursor stays put and null is returned, so repeated calls keep
            // returning null.
            if (current + 1 < cameras.size()) {
                current++;
                return cameras.elementAt(current);
            } else {
                return null;
            }

        } catch (Exception enext) {
            return null;
        }
    }

    public static int total() {
        int i;
        try {
            i = cameras.size();
        } catch (Exception etot) {
            return 0;
        }
        return i;
    }


    public static void clearAll() {
        try {
            cameras.removeAllElements();

        } catch (Exception eclear) {
        }
    }


    public static void UpdateCamera(Camera newCamera) {
        // remove any existing camera with the same id, then add the new one
        int i;
        try {
            // Only the first match is removed; the replacement is appended at the end, so an
            // updated camera moves to the last position.
            for (i = 0; i < cameras.size(); ++i) {
                if (cameras.elementAt(i).id == newCamera.id) {
                    cameras.removeElementAt(i);
                    break;
                }
            }

            cameras.addElement(newCamera);
        } catch (Exception eupdate) {
        }
    }


}
