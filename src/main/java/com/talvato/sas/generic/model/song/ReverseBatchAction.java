/*
 * Runs the BatchAction's commands from last to first. It iterates over an array copy, so a command
 * that changes the collection does not alter the loop.
 */
package com.talvato.sas.generic.model.song;

import java.util.Collection;

public class ReverseBatchAction extends BatchAction {

    @Override
    public void run() {
        Collection<Runnable> actions = getCommands();
        Runnable[] copy = actions.toArray( new Runnable[actions.size()] );
        for ( int i = copy.length - 1; i >= 0; i-- ) {
            copy[i].run();
        }
    }
}
