/*
 * Reads data with a new JafReader when the task is processed, returning whatever its read call
 * yields for the settings given at construction.
 */
package app.render;

import com.ixledex.io.ReaderSettings;
import com.ixledex.model.reader.bonzai.JafReader;
import com.ixledex.threading.Task;

public final class JafReadTask extends Task
{
	private final ReaderSettings settings;

	public JafReadTask(ReaderSettings settings)
	{
		this.settings = settings;
	}

	@Override
	public final Object process() throws Throwable
	{
		JafReader reader = new JafReader();
		return reader.read(settings);
	}

}
