/*
 * Parses the tracking file with JDOM inside the constructor, walks every element under the root
 * and turns each one named interaction into an AssetInteraction, which getAssets then hands out. A
 * running counter, seq, numbers the interactions from zero. It serves both as the display order
 * and as the fallback name. All work happens at construction, so an unreadable or malformed file
 * ends in an exception from the constructor and no object.
 */
package com.lanvadex.breeze.builder;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetInteraction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;

/**
 * The interactions (quiz and survey questions) a package's tracking-metadata.xml lists: each
 * <interaction> element, with its id or name, type and description, becomes an interaction row
 * of the output asset, in document order. Validating a package (no output asset) only reads them.
 */
public class TrackingMetadata
{
    private final List<AssetInteraction> m_assets = new ArrayList<AssetInteraction>();

    public TrackingMetadata(Context ctx, Id sco, File trackingFile, Asset outputAsset) throws Exception
    {
        SAXBuilder builder = new SAXBuilder();
        // These three features turn off external general entities, external parameter entities and
        // loading an external DTD, so the parser reads only the given file.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Element root = builder.build(trackingFile).getRootElement();
        long seq = 0;
        // getDescendants goes down the whole tree, so interactions nested at any depth are found,
        // in document order.
        for (Element e : root.getDescendants(Filters.element()))
        {
            // Only the local name is compared, so an interaction element in any namespace counts.
            if (!"interaction".equals(e.getName()))
            {
                continue;
            }
            AssetInteraction ai = new AssetInteraction();
            if (outputAsset != null)
            {
                ai.set(AssetInteraction.ASSET_ID, outputAsset.getId(Asset.ID));
            }
            // The name comes from id, then from name, then from the sequence number. For example,
            // the third interaction with neither attribute gets the name "2".
            ai.set(AssetInteraction.NAME, e.getAttributeValue("id", e.getAttributeValue("name", Long.toString(seq))));
            String type = e.getAttributeValue("type");
            // A missing type or one outside ENUM_TYPE becomes TYPE_CHOICE.
            ai.set(AssetInteraction.TYPE, type != null && AssetInteraction.ENUM_TYPE.contains(type) ? type : AssetInteraction.TYPE_CHOICE);
            ai.set(AssetInteraction.DISPLAY_SEQ, seq++);
            // The description child is looked up in the interaction's own namespace. Without that
            // child, the element's own trimmed text is used.
            String description = e.getChildTextTrim("description", e.getNamespace());
            ai.set(AssetInteraction.DESCRIPTION, description != null ? description : e.getTextTrim());
            m_assets.add(ai);
        }
    }

    /**
     * Returns the list itself, not a copy.
     */
    public List<AssetInteraction> getAssets()
    {
        return m_assets;
    }
}
