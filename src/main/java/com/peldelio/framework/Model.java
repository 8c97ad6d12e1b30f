/*
 * Base for data objects whose key and display name are the public fields marked `@Key` and
 * `@Name`. These fields are found by reflection once per class and cached in static maps. Sorting
 * and `toString` use the name, compared through a default-locale collator at primary strength, so
 * case and accent differences are ignored. Instances can be turned into a Base64 string of their
 * Java serialization and read back.
 */
package com.peldelio.framework;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.text.CollationKey;
import java.text.Collator;
import java.util.HashMap;
import java.util.Locale;

public abstract class Model implements Comparable<Model>, Serializable, LogSource {

	private static final long serialVersionUID = 1L;
	/**
	 * Static and transient, so the collator is shared by all instances and never serialized.
	 */
	private static final transient Collator collator = Collator.getInstance(Locale.getDefault());
	
	/**
	 * Per-class caches, filled on first lookup. A class without the annotation is never cached, so
	 * its fields are scanned again on each call.
	 */
	private static final transient HashMap<Class<? extends Model>, Field> cachedKeyFields = new HashMap<Class<? extends Model>, Field>();
	private static final transient HashMap<Class<? extends Model>, Field> cachedNameFields = new HashMap<Class<? extends Model>, Field>();
    /**
     * Computed on first comparison and kept afterwards, so renaming an instance later does not
     * change its sort order. Being transient, it is rebuilt after deserialization.
     */
    private transient CollationKey cachedCollationKey;
    
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    protected @interface Key {
    }   
    
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    protected @interface Name {
    }

    static {
    	// At primary strength only base letters differ, so "Apple", "apple" and "Äpple" compare as
    	// equal.
    	collator.setStrength(Collator.PRIMARY);
    }
    
    public Object getKey() {
    	Field keyField = cachedKeyFields.get(this.getClass());
    	if (keyField == null) {
    		// `getFields` sees only public fields, inherited ones included, and the first
    		// annotated field found is used. With none, `keyField` stays null and the `get` below
    		// throws, so null is returned.
    		Field fields[] = this.getClass().getFields();
    		for (Field f : fields) {
    			if (f.getAnnotation(Key.class) != null) {
    				keyField = f;
    				cachedKeyFields.put(this.getClass(), keyField);    				
    				break;
    			}
    		}
    	}
    	try {
			return keyField.get(this);
		} catch (Exception e) {
			return null;
		}
    }
    
    public String getName() {
    	Field nameField = cachedNameFields.get(this.getClass());
    	if (nameField == null) {
    		Field fields[] = this.getClass().getFields();
    		for (Field f : fields) {
    			if (f.getAnnotation(Name.class) != null) {
    				nameField = f;
    				cachedNameFields.put(this.getClass(), nameField);
    				break;
    			}
    		}
    	}
    	try {
			// The `@Name` field must hold a `String`. A missing field or a wrong type is logged
			// and gives null.
			return (String)nameField.get(this);
		} catch (Exception e) {
			Log.exception(e);
			return null;
		}
    }    
    
    private CollationKey getCollationKey() {
    	if (cachedCollationKey == null) {
    		cachedCollationKey = collator.getCollationKey(getName());  
    	}      	
    	return cachedCollationKey;
    }

    @Override
	public String toString() {
    	return this.getName();
    }    
    
    @Override
    public int compareTo(Model other) {
    	// Both sides compare their cached collation keys, so a list sorted by these keys matches
    	// the collator's order without comparing the strings again.
    	return getCollationKey().compareTo(other.getCollationKey());
    }

	@Override
	public String getLogSourceName() {
		return getClass().getSimpleName();
	}
	
	/**
	 * Reverses `toObjectString`: Base64 decoding, then Java deserialization. Any failure is logged
	 * and gives null.
	 */
	public static Model fromObjectString(String objectString) {
		Model model = null;
		try {
			ObjectInputStream ois = new ObjectInputStream(
					new ByteArrayInputStream(Base64.decode(objectString,  Base64.DEFAULT)));
			model = (Model)ois.readObject();
			ois.close();
		} catch (Exception e) {
			Log.exception("Model", "fromObjectString", e);
		}
		return model;
	}
	
	/**
	 * Returns null after logging if serialization fails.
	 */
	public String toObjectString() {
		// The object stream is closed before the bytes are read, so all serialized data has been
		// flushed into the buffer.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(this);
			oos.close();
		} catch (Exception e) {
			Log.exception(this, "toObjectString", e);
			return null;
		}
		// DEFAULT flags insert line breaks.
		return new String(Base64.encode(baos.toByteArray(),  Base64.DEFAULT));
	}
	
}
