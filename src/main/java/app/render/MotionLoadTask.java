package app.render;

import com.ixledex.io.ReaderSettings;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.asset.AsyncMotion;
import com.ixledex.model.reader.bonzai.JafReader;
import com.ixledex.threading.Task;

public final class MotionLoadTask extends Task {
	private final AssetManager assets;
	private AsyncMotion motion;
	/**
	 * Creates a new Motion load task.
	 * 
	 * @param motion
	 *            the AsyncMotion to be loaded
	 * @param assets
	 *            the assets manager
	 */
	public MotionLoadTask(AsyncMotion motion, AssetManager assets) {
		super();
		this.motion = motion;
		this.assets = assets;
	}
	
	
	@Override
	public final Object process() throws Throwable {
		// The reader settings are looked up with this motion as the key, so the motion must
		// already be registered in the asset manager's motion table.
		ReaderSettings readerSettings = assets.motions.getKey(motion);
		JafReader motionReader = new JafReader();
		// A new reader is created for each run, so no reader state is shared between tasks.
		return motionReader.read(readerSettings);
	}
	
}
