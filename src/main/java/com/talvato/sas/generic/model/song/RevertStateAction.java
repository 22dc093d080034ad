/*
 * A Runnable that reapplies its stored State to a SongEditor when run, so it can be queued like
 * any other action.
 */
package com.talvato.sas.generic.model.song;

class RevertStateAction implements Runnable {
    private SongEditor song;
    private State state;

    RevertStateAction( SongEditor song, State state ) {
        this.song = song;
        this.state = state;
    }

    @Override
    public void run() {
        state.applyTo ( song );
    }
}
