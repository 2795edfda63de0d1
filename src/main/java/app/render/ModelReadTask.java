/*
 * Reads a model with the settings given at construction and sets the model's name to the
 * AsyncModel's asset id. The parser context is set to the asset manager's context only while the
 * read runs.
 */
package app.render;

import com.ixledex.IxleDex;
import com.ixledex.io.ParserUtils;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncModel;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.threading.Task;

public final class ModelReadTask extends Task
{
	private AsyncModel asyncModel;
	private final AssetManager assetManager;
	private final ModelReaderSettings readerSettings;

	public ModelReadTask(AsyncModel asyncModel, AssetManager assetManager,
		ModelReaderSettings readerSettings)
	{
		this.asyncModel = asyncModel;
		this.assetManager = assetManager;
		this.readerSettings = readerSettings;
	}

	private Model readModel() throws Throwable
	{
		ParserUtils.setContext(assetManager.context);

		try
		{
			Model model = IxleDex.get().read(assetManager, readerSettings);
			// The model takes its name from the asset id.
			model.name = asyncModel.assetId;
			return model;
		}
		finally
		{
			// Because the clearing sits in finally, it also runs when read throws, so the
			// exception leaves no context behind.
			ParserUtils.setContext(null);
		}
	}

	@Override
	public final Object process() throws Throwable
	{
		return readModel();
	}

}
