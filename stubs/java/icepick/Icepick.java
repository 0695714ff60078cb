// Stand-in for Icepick: runs the <Target>$$Icepick class of a view to save and restore its @State fields.
package icepick;

import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class Icepick {

	private static final Injector.View<Object> NONE = new Injector.View<Object>();
	private static final Map<Class<?>, Injector.View<Object>> INJECTORS = new HashMap<Class<?>, Injector.View<Object>>();

	public static <T extends android.view.View> Parcelable saveInstanceState(T target, Parcelable state) {
		return injectorFor(target.getClass()).save(target, state);
	}

	public static <T extends android.view.View> Parcelable restoreInstanceState(T target, Parcelable state) {
		if (state == null)
			return null;
		return injectorFor(target.getClass()).restore(target, state);
	}

	/** The $$Icepick class of the nearest class up the hierarchy that has one. */
	@SuppressWarnings("unchecked")
	private static synchronized Injector.View<Object> injectorFor(Class<?> cls) {
		Injector.View<Object> injector = INJECTORS.get(cls);
		if (injector != null)
			return injector;
		String name = cls.getName();
		if (name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.")) {
			injector = NONE;
		} else {
			try {
				injector = (Injector.View<Object>) Class.forName(name + "$$Icepick", true, cls.getClassLoader()).newInstance();
			} catch (ClassNotFoundException ex) {
				injector = injectorFor(cls.getSuperclass());
			} catch (ReflectiveOperationException ex) {
				throw new RuntimeException("Unable to create the state injector of " + name, ex);
			}
		}
		INJECTORS.put(cls, injector);
		return injector;
	}
}
