/*
 * Enumerates five note textures, A through E. Each holds three drawable resource ids for a note's
 * head, center and tail pieces, and InstrumentGraphics pairs one with a colour.
 */
package com.talvato.sas.kids.view;

import com.talvato.sas.kids.R;

public enum NoteTexture {
    A(R.drawable.note_head_a, R.drawable.note_center_a, R.drawable.note_tail_a),
    B(R.drawable.note_head_b, R.drawable.note_center_b, R.drawable.note_tail_b),
    C(R.drawable.note_head_c, R.drawable.note_center_c, R.drawable.note_tail_c),
    D(R.drawable.note_head_d, R.drawable.note_center_d, R.drawable.note_tail_d),
    E(R.drawable.note_head_e, R.drawable.note_center_e, R.drawable.note_tail_e);
    
    public final int head, center, tail;
    
    private NoteTexture(int head, int center, int tail) {
        this.head = head;
        this.center = center;
        this.tail = tail;
    }
}
