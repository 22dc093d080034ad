/*
 * Lists the grooves bundled in the grooves.xml asset, using the shared song list screen. Loading
 * first initializes the asset manager, then parses each groove element into a SongData. For
 * grooves not seen before, it also records the instrument categories and instruments the groove
 * features in mSongFeaturedItems. When a row is drawn, populateItemView looks up that map and adds
 * one image per featured item. Tapping a row opens the groove composing screen, and the first
 * visit shows a one-time tutorial sticker.
 */
package com.talvato.sas.kids;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvato.sas.generic.model.song.SongData;
import com.talvato.sas.generic.model.song.SongTranslator;
import com.talvato.sas.kids.model.InstrumentCategoryDescription;
import com.talvato.sas.kids.model.InstrumentDescriptionParams;
import com.talvato.sas.kids.tutorial.TutorialFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GrooveListActivity extends GenericSongListActivity
{
    /**
     * Holds the instrument categories and instruments listed for one groove, already resolved to
     * descriptions; names that could not be resolved were dropped during parsing.
     */
    private class FeaturedItems
    {
        public final Collection<InstrumentCategoryDescription> categories;
        public final Collection<InstrumentDescriptionParams> instruments;
        
        FeaturedItems(Collection<InstrumentCategoryDescription> categories, Collection<InstrumentDescriptionParams> instruments)
        {
            this.categories = categories;
            this.instruments = instruments;
        }
    }
    
    private AssetManager mAssetManager;
    /**
     * Keyed by SongData, so lookups rely on its equals and hashCode. The map is never cleared, so
     * a groove parsed again on a later reload keeps its first entry.
     */
    private Map<SongData, FeaturedItems> mSongFeaturedItems;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mSongFeaturedItems = new HashMap<SongData, GrooveListActivity.FeaturedItems>();
        
        mAssetManager = new AssetManager(this);
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        
        SharedPreferences prefs = Settings.getApplicationPreferences(this);
        
        // The flag is written before the sticker is shown, so the tutorial appears only on the
        // first visit.
        if(!prefs.getBoolean("grooves_visited", false))
        {
            prefs.edit().putBoolean("grooves_visited", true).commit();
            
            RelativeLayout layout_root = (RelativeLayout)findViewById(R.id.layout_root);
            
            TutorialFactory.showConfirmationSticker(layout_root, R.string.tutorial_grooves_message);
        }
    }
    
    @Override
    protected Pair<Integer, Integer> getItemLayoutIds() 
    {
        return Pair.create(R.layout.item_groove_list, R.id.text_name);
    }
    
    @Override
    protected List<SongData> getListData() throws Exception
    {
        // Asset descriptions must be loaded before parsing, because parseGrooves resolves featured
        // names through the asset manager.
        mAssetManager.initAssets();
        
        return parseGrooves();
    }
    
    @Override
    protected Class<? extends ComposingActivity> getSelectedItemActivityClass() 
    {        
        return GrooveComposingActivity.class;
    }
    
    @Override
    protected void populateItemView(View itemView, ListItemGraphics graphics, SongData data)
    {
        super.populateItemView(itemView, graphics, data);
        
        // Without an entry, no featured items are known for this groove, so nothing more is added.
        FeaturedItems featuredItems = mSongFeaturedItems.get(data);
        
        if(featuredItems == null)
        {
            // Abort
            return;
        }
        
        ViewGroup layout = (ViewGroup)itemView.findViewById(R.id.layout_featured_items);
        // Cleared first because a recycled row still holds the previous groove's images.
        layout.removeAllViews();
        
        // Instrument images come first and category images after them, each group in the order
        // given in the XML.
        Collection<Integer> featuredIds = new ArrayList<Integer>();
                
        for(InstrumentDescriptionParams param : featuredItems.instruments)
        {
            featuredIds.add(param.alternativeDrawableId);
        }
        
        for(InstrumentCategoryDescription description : featuredItems.categories)
        {
            featuredIds.add(description.getAlternativeDrawableId());
        }

        for(Integer id : featuredIds)
        {
            ImageView imageView = new ImageView(this);
            imageView.setImageDrawable(getResources().getDrawable(id));
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.RIGHT;
            
            imageView.setLayoutParams(params);
            
            mLayoutTuner.adjustView(imageView, id);
            
            layout.addView(imageView);
        }
    }
    
    private List<SongData> parseGrooves() throws IOException, XPathExpressionException
    {
        List<SongData> grooves = new ArrayList<SongData>();
        
        XPath path = XPathFactory.newInstance().newXPath();
        InputStream stream = null;
        
        try
        {
            stream = getAssets().open("grooves.xml");
            
            InputSource source = new InputSource(stream);
            
            // Each /grooves/groove element becomes one entry, in document order; the later sort in
            // UpdateSongListTask sets the final order.
            NodeList grooveList = (NodeList)path.evaluate("/grooves/groove", source, XPathConstants.NODESET);
            
            for(int i = 0; i < grooveList.getLength(); i++)
            {
                Element grooveElement = (Element)grooveList.item(i);
                
                String title = getTagContent(grooveElement, "title");
                String notation = getTagContent(grooveElement, "content");
                
                String templates = getTagContent(grooveElement, "templates");
                
                Integer tempo = null;
                
                try
                {
                    // A missing tempo tag gives a null string, and Integer.parseInt(null) also
                    // throws NumberFormatException, so both missing and malformed tempos become
                    // 100.
                    tempo = Integer.parseInt(getTagContent(grooveElement, "tempo"));
                }
                catch(NumberFormatException e)
                {
                    tempo = 100;
                }
                
                SongData groove = new SongData(notation, templates, null, title, false, tempo, 0L);

                grooves.add(groove);
                
                // Featured items are resolved only the first time an equal groove is seen, so
                // repeated loads skip the asset lookups.
                if(!mSongFeaturedItems.containsKey(groove))
                {
                    Collection<InstrumentCategoryDescription> categories = new ArrayList<InstrumentCategoryDescription>();
                    Collection<InstrumentDescriptionParams> instruments = new ArrayList<InstrumentDescriptionParams>();
                    
                    String featuredCategories = getTagContent(grooveElement, "categories");
    
                    if(featuredCategories != null)
                    {
                        // The tag is split with SongTranslator.decode, the same decoder used for
                        // song templates; names the asset manager cannot resolve come back null
                        // and are skipped.
                        for(String category : SongTranslator.decode(featuredCategories))
                        {
                            InstrumentCategoryDescription description = mAssetManager.getCategoryDescriptionFor(category);
                            
                            if(description != null)
                            {
                                categories.add(description);
                            }
                        }
                    }
                    
                    String featuredInstruments = getTagContent(grooveElement, "instruments");
                    
                    if(featuredInstruments != null)
                    {
                        for(String instrument : SongTranslator.decode(featuredInstruments))
                        {
                            InstrumentDescriptionParams params = mAssetManager.getInstrumentParamsFor(instrument);
                            
                            if(params != null)
                            {
                                instruments.add(params);
                            }
                        }
                    }
                    
                    mSongFeaturedItems.put(groove, new FeaturedItems(categories, instruments));
                }
            }
        }
        finally
        {
            // The stream is closed even when parsing throws; the exception still reaches
            // UpdateSongListTask, which then shows the error alert.
            if(stream != null)
            {
                stream.close();
            }
        }
        
        return grooves;
    }
    
    /**
     * Returns the text of the first descendant element with that tag at any depth, or null when
     * there is none. Line breaks are removed before trimming, so text with a leading and trailing
     * newline plus spaces ends up bare, and text split over two lines, such as a, newline, b, is
     * joined without a space as ab.
     */
    private String getTagContent(Element parent, String tagName)
    {
        NodeList nodeList = parent.getElementsByTagName(tagName);
        
        if(nodeList == null || nodeList.getLength() < 1)
        {
            return null;
        }
        else
        {
            String rawContent = nodeList.item(0).getTextContent();
            rawContent = rawContent.replace("\n", "");
            rawContent = rawContent.trim();
            
            return rawContent;
        }
    }
    
    @Override
    protected int getTitleDrawableId() 
    {
        return R.drawable.element_groove_list_title;
    }

}
