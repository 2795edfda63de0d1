/*
 * Reads a model with the reader settings that the asset manager's models registry holds as the key
 * for the given AsyncModel, then sets the model's name to the name passed at construction. While
 * the read runs, the parser context is the asset manager's context.
 */
package app.render;

import com.ixledex.IxleDex;
import com.ixledex.io.ParserUtils;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.threading.Task;

public final class KeyedModelReadTask extends Task
{
	private AsyncModel asyncModel;
	private final AssetManager assetManager;
	private final String modelName;

	public KeyedModelReadTask(AsyncModel asyncModel, AssetManager assetManager,
		String name)
	{
		this.asyncModel = asyncModel;
		this.assetManager = assetManager;
		modelName = name;
	}

	private Model readModelByKey() throws Throwable
	{
		// The context is set before the lookup and cleared in finally, so it is reset even when
		// getKey or read throws and no model is returned.
		ParserUtils.setContext(assetManager.context);
		Model model;
		try
		{
			ModelReaderSettings key = assetManager.models.getKey(asyncModel);
			model = IxleDex.get().read(assetManager, key);
			model.name = modelName;
			return model;
		}
		finally
		{
			ParserUtils.setContext(null);
		}
	}

	@Override
	public final Object process() throws Throwable
	{
		return readModelByKey();
	}
}
