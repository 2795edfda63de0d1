package app.render;

import com.ixledex.io.ParserUtils;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncAsset;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureParam;
import com.ixledex.threading.Task;

/**
 * An asset class used for asynchronous texture loading.
 */
public final class AsyncTexture extends AsyncAsset {
	/**
	 * Creates a new AsyncTexture.
	 * 
	 * @param assets
	 *            the asset manager
	 * @param texture
	 *            the texture to be loaded
	 * @param param
	 *            the texture parameters
	 */
	public AsyncTexture(AssetManager assets, Texture texture, TextureParam param) {
		// The asset ID is the texture name, which is the same key the task's equals and hashCode
		// use.
		super(texture.name, new TextureLoadTask(assets, texture, param));
	}
	
	@Override
	protected final void notifyLoad(Object result) {
		// Doesn't have to transfer anything.
	}
	
	@Override
	public final String toString() {
		return "async-texture:" + getID();
	}
	
	/**
	 * A task to load a texture asynchronous.
	 */
	static final class TextureLoadTask extends Task {
		private final AssetManager assets;
		private final Texture texture;
		private final TextureParam param;
		
		/**
		 * Creates a new TextureLoadTask.
		 * 
		 * @param assets
		 *            the asset manager
		 * @param texture
		 *            the texture to be loaded
		 * @param param
		 *            the texture parameters
		 */
		TextureLoadTask(AssetManager assets, Texture texture, TextureParam param) {
			this.assets = assets;
			this.texture = texture;
			this.param = param;
			
			// The load runs at priority -1 rather than the default.
			setPriority(-1);
		}
		
		/**
		 * Loads the texture.
		 * 
		 * @return the texture if the loading was successful, otherwise null
		 * @throws Throwable
		 *             if an unexpected error occurs
		 */
		private Texture loadTexture() throws Throwable {
			Texture res = null;
			// The context is set only for the read and is cleared in the finally block, even when
			// the read throws.
			ParserUtils.setContext(assets.context);
			try {
				boolean result = assets.textures.read(assets.getTextureFinder(), texture, param);
				// When the read reports failure, the result is null rather than the partly read
				// texture.
				res = result ? texture : null;
			} finally {
				ParserUtils.setContext(null);
			}
			return res;
		}
		
		@Override
		public final boolean equals(Object o) {
			if (this == o) {
				return true;
			} else if (o == null || getClass() != o.getClass()) {
				return false;
			}
			TextureLoadTask other = (TextureLoadTask) o;
			// Two tasks are equal when their textures share a name, whatever their params or asset
			// manager.
			return texture.name.equals(other.texture.name);
		}
		
		@Override
		public final int hashCode() {
			return texture.name.hashCode();
		}
		
		@Override
		public final Object process() throws Throwable {
			return loadTexture();
		}
	}
}
