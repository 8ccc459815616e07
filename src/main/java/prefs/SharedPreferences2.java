package prefs;

import java.util.Map;

/**
 * A key-value preference store. Reads go through the getters, and all changes go through an Editor
 * obtained from edit.
 */
public abstract interface SharedPreferences2
{	  
	/**
	 * Called with the preferences object that changed and the key of the changed entry.
	 */
	interface OnChangeListener
	{
		void onChanged(SharedPreferences2 change, String key);
	}
	
	/**
	 * Interface used for modifying values in a {@link SharedPreferences2}
	 * object.  All changes you make in an editor are batched, and not copied
	 * back to the original {@link SharedPreferences2} until you call {@link #commit}
	 */
	public interface Editor
	{
		/**
		 * Set a String value in the preferences editor, to be written back once
		 * {@link #commit} is called.
		 * 
		 * @param key The name of the preference to modify.
		 * @param value The new value for the preference.
		 * 
		 * @return Returns a reference to the same Editor object, so you can 
		 * chain put calls together.
		 */
		Editor putString(String key, String value);
		
		/**
		 * Set an int value in the preferences editor, to be written back once
		 * {@link #commit} is called.
		 * 
		 * @param key The name of the preference to modify.
		 * @param value The new value for the preference.
		 * 
		 * @return Returns a reference to the same Editor object, so you can 
		 * chain put calls together.
		 */
		Editor putInt(String key, int value);

        /**
         * Set a long preference in the editor, to be written back once
         * {@link #commit} is called.
         *
         * @param key The name of the preference to modify.
         * @param value The new value for the preference.
         *
         * @return Returns a reference to the same Editor object, so you can
         * chain put calls together.
         */

		Editor putLong(String key, long value);
		
		/**
		 * Like the other put methods, it stages the float until commit and returns the same Editor
		 * for chaining.
		 */
		Editor putFloat(String key, float value);

        /**
         * Set a boolean value in the preferences editor, to be written back
         * once {@link #commit} is called.
         *
         * @param key The name of the preference to modify.
         * @param value The new value for the preference.
         *
         * @return Returns a reference to the same Editor object, so you can
         * chain put calls together.
         */
		Editor putBoolean(String key, boolean value);

        /**
         * Mark in the editor that a preference value should be removed, which
         * will be done in the actual preferences once {@link #commit} is
         * called.
         *
         * @param key The name of the preference to remove.
         *
         * @return Returns a reference to the same Editor object, so you can
         * chain put calls together.
         */
		Editor remove(String key);

        /**
         * Mark in the editor to remove <em>all</em> values from the
         * preferences.
         *
         * @return Returns a reference to the same Editor object, so you can
         * chain put calls together.
         */
		Editor clear();

        /**
         * Commit your preferences changes back from this Editor to the
         * {@link SharedPreferences2} object it is editing.
         *
         * @return Returns true if the new values were successfully written
         * to persistent storage.
         */
		boolean commit();

	}
	
	/**
	 * Retrieve all values from the preferences.
	 * 
	 * <p>Note that you <em>must not</em> modify the collection returned
	 * by this method, or alter any of its contents.
	 * 
	 * @return Returns a map containing a list of pairs key/value representing
	 * the preferences.
	 */
	Map<String, ?> getAll();

    /**
     * Retrieve a String value from the preferences.
     *
     * @param key The name of the preference to retrieve.
     * @param defValue Value to return if this preference does not exist.
     *
     * @return Returns the preference value if it exists, or defValue.
     */
	String getString(String key, String defValue);
	
	/**
	 * Returns the stored long for key, or defValue if that preference does not exist.
	 */
	long getLong(String key, long defValue);

    /**
     * Returns true if this preferences is empty.
     * @return {@code true} if empty.
     */
	boolean isEmpty();

    /**
     * Create a new Editor for these preferences, through which you can make
     * modifications to the data in the preferences and commit those
     * changes back to the SharedPreferences2 object.
     *
     * @return Returns a new instance of the {@link Editor} interface, allowing
     * you to modify the values in this SharedPreferences2 object.
     */
	Editor edit();
}
