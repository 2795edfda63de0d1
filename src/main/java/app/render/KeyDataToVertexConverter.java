/*
 * Returns a KeyData's value cast to VertexData; any other input throws ClassCastException.
 */
package app.render;

import com.ixledex.animation.KeyData;
import com.ixledex.model.VertexData;
import com.ixledex.util.IConverter;

public final class KeyDataToVertexConverter implements IConverter {
	@Override
	public final Object convert(Object data) {
		return (VertexData)((KeyData)data).value;
	}
}
