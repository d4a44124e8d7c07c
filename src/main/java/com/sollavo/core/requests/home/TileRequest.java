/*
 * Requests one home tile by its id and builds a TileModel stamped with the tile's position.
 * Equality and hashing use only the tile index, so two requests for the same slot count as the
 * same request even when their ids differ.
 */
package com.sollavo.core.requests.home;

import com.sollavo.core.models.Model;
import com.sollavo.core.models.home.TileModel;
import com.sollavo.core.requests.ModelRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class TileRequest extends ModelRequest {
    private static final String HOME_TILE_REQUEST_TYPE = "homeTile";
    private static final String ID_KEY = "id";
    private String _tileId;
    private int _tileIndex;
    private String _parentSourceValue;

    public TileRequest(String tileId, int index, String parentSourceValue) {
        super();

        _tileId = tileId;
        _tileIndex = index;
        _parentSourceValue = parentSourceValue;
    }

    @Override
    public ModelRequest copyFresh() {
        return new TileRequest(_tileId, _tileIndex, _parentSourceValue);
    }

    @Override
    protected String getRequestType() {
        return HOME_TILE_REQUEST_TYPE;
    }

    @Override
    public Model createModel(final JSONObject json) throws JSONException {
        // Copies the constructor's index into the model so that the tile knows its slot.
        TileModel tile = new TileModel(json);
        tile.visualIndex = _tileIndex;
        return tile;
    }

    @Override
    public boolean equals(Object o) {
        // Tile id and parent source value play no part in equality.
        boolean equals = o.getClass().equals(TileRequest.class);
        if (equals) {
            TileRequest tr = (TileRequest) o;
            equals = getTileIndex() == tr.getTileIndex();
        }
        return equals;
    }

    @Override
    protected JSONObject getRequestArguments() {
        JSONObject args = new JSONObject();

        try {
            args.put(ID_KEY, _tileId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return args;
    }

    @Override
    public int hashCode() {
        // Every TileRequest has the same type string, so the hash varies only with the index,
        // which keeps it consistent with equals.
        return getRequestType().hashCode() ^ _tileIndex;
    }

    private void setTileId(String tileId) {
        if (!tileId.equals(_tileId)) {
            _tileId = tileId;
            _params = null; // reset the cached params for the new tile id
        }
    }

    public int getTileIndex() {
        return _tileIndex;
    }

    public String getParentSourceValue() {
        return _parentSourceValue;
    }
}
