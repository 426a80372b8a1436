/*
 * Posted to the close button so its touch area grows only after layout has given the button a
 * size.
 */
package brirora.lib.bannervip;

class EnlargeTouchRunnable implements Runnable {
    private final GlobalLayoutListener listener;
    EnlargeTouchRunnable(GlobalLayoutListener layout) {
        this.listener = layout;
    }

    @Override
	public void run() {
        listener.activity.enlargeCloseTouchArea();
    }
}
