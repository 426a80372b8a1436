/*
 * Runnable that asks the owning LoadSongTask's activity to refresh the current chord.
 */
package brirora.guitarsolohd;

class RefreshTask implements Runnable {
    final LoadSongTask owner;

    RefreshTask(LoadSongTask o) {
        owner =o;
    }

    @Override
    public void run() {
        owner.activity.actualizaAcordeActual();
    }
}
