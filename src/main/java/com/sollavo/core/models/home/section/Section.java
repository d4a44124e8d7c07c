package com.sollavo.core.models.home.section;

import android.os.Parcel;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.home.TileModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the home feed's sections: their order and the tile types they hold. The fields have no
 * initialisers, since subclasses set them from the base constructor.
 */
public class Section extends Model {
    private int order;
    private List<TileModel.Type> supportedTypes;

    /**
     * For sections built in code; nothing is parsed.
     */
    public Section() {
    }

    public Section(JSONObject object) throws JSONException {
        super(object);
    }

    protected Section(Parcel in) {
        super(in);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<TileModel.Type> getSupportedTypes() {
        // Created on first use, so callers never get null; the list returned is the live one, and
        // changes to it stick.
        if (supportedTypes == null) {
            supportedTypes = new ArrayList<>();
        }
        return supportedTypes;
    }

    public void setSupportedTypes(List<TileModel.Type> supportedTypes) {
        this.supportedTypes = supportedTypes;
    }

    @Override
    protected String generateIdentifier() {
        // Example: a plain Section with order 2 and no types gives "Section2[]". Changing the
        // order or the types changes the identifier.
        return getClass().getSimpleName() + order + getSupportedTypes();
    }
}
