/*
 * Orders ModelReaderSettings either by id or by stream path, chosen once at construction. Both use
 * compareTo on the first object's key, so that key must be non-null. Arguments of any other type
 * fail the cast.
 */
package app.render;

import com.ixledex.model.reader.ModelReaderSettings;

import java.util.Comparator;

public final class ModelReaderSettingsComparator implements Comparator {

	private final boolean byId;
	
	public ModelReaderSettingsComparator(boolean sortById) {
		byId = sortById;
	}
	
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public final int compare(Object o1, Object o2) {
		ModelReaderSettings msr1 = (ModelReaderSettings) o1;
		ModelReaderSettings msr2 = (ModelReaderSettings) o2;
		
		if(byId == true)
			return msr1.id.compareTo(msr2.id);
		
		return msr1.stream.getPath().compareTo(msr2.stream.getPath());
	}
}
