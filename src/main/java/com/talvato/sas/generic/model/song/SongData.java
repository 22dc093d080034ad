/*
 * An immutable, serializable record of a song's stored fields. defaultFor builds one from a
 * template's name and tempo, with a zero timestamp and no title or authors. Equality and hashCode
 * use only the title, so records with the same title are equal whatever else differs. compareTo
 * orders by timestamp with the newest first and returns 0 only when timestamps match, regardless
 * of title.
 */
package com.talvato.sas.generic.model.song;

import com.talvato.sas.generic.model.TemplateDescription;

import java.io.Serializable;

public class SongData implements Serializable, Comparable<SongData> {
    
    private static final long serialVersionUID = 2861459767150721601L;
    public final String cipher;
    public final String templates;
    public final String authors;
    public final int tempo;
    public final String title;
    public final boolean swing;
    public final long timestamp;
    
    public SongData ( String cipher, String templates, String authors, String title, boolean swing, int tempo, long timestamp ) {
        this.cipher = cipher;
        this.templates = templates;
        this.authors = authors;
        this.title = title;
        this.swing = swing;
        this.tempo = tempo;
        this.timestamp = timestamp;
    }

    public static SongData defaultFor( TemplateDescription template ) {
        return new SongData ( null, template.getName (), null, null, false, template.getTempo(), 0 );
    }

    @Override
    public int compareTo(SongData that) {
        long timeDiff = that.timestamp - this.timestamp;
        if ( timeDiff == 0 ) return 0;
        return timeDiff > 0 ? 1 : -1;
    }
    
    @Override
    public int hashCode () {
        final int prime = 31;
        int result = 1;
        // A null title hashes as 0, matching equals, where two null titles are equal.
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        return result;
    }
    @Override
    public boolean equals( Object obj ) {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( getClass() != obj.getClass() )
            return false;
        SongData other = (SongData) obj;
        if ( title == null ) {
            if ( other.title != null )
                return false;
        } else if ( !title.equals( other.title ) )
            return false;
        return true;
    }
    
    @Override
    public String toString()
    {
        return title;
    }

}
