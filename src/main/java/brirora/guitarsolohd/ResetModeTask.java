/*
 * Runnable that switches the owning LoadSongTask's activity back to notes mode through cambiaModo.
 */
package brirora.guitarsolohd;

class ResetModeTask implements Runnable {
    final LoadSongTask owner;

    ResetModeTask(LoadSongTask o) {
        owner =o;
    }

    @Override
    public void run() {
        owner.activity.cambiaModo(SeleccionarModo.MODO_NOTAS,false,true);
    }
}
