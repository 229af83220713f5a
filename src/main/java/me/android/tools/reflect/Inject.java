package me.android.tools.reflect;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Fills {@link Content} fields with the views whose id name equals the field name, and makes each
 * {@link Listener} method named {@code <id>_OnClick(View)} the click listener of that view.
 */
public class Inject {
	private static final String ON_CLICK = "_OnClick";

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Content {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Listener {
	}

	/** An Activity target is bound to its window's views, a View target to its own children. */
	public static void into(Object target) {
		if (target instanceof Activity) {
			Activity activity = (Activity) target;
			// The decor view spans the whole window, so any id in the activity's layout is found.
			into(target, activity, activity.getWindow().getDecorView());
		} else {
			// Any other target must be a View, or this cast throws ClassCastException.
			View view = (View) target;
			into(target, view.getContext(), view);
		}
	}

	public static void into(Object target, Context context, View root) {
		// The app's own classes only; the framework's have no annotated members.
		for (Class<?> c = target.getClass(); c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!field.isAnnotationPresent(Content.class)) continue;
				View view = find(context, root, field.getName());
				// A field whose name matches no id, or no view under root, keeps its value.
				if (view == null) continue;
				try {
					field.setAccessible(true);
					field.set(target, view);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
			for (final Method method : c.getDeclaredMethods()) {
				String name = method.getName();
				if (!method.isAnnotationPresent(Listener.class) || !name.endsWith(ON_CLICK)) continue;
				// For example, login_OnClick binds to the view whose id is login.
				View view = find(context, root, name.substring(0, name.length() - ON_CLICK.length()));
				if (view == null) continue;
				method.setAccessible(true);
				final Object receiver = target;
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The method must take exactly one View; otherwise each click fails
							// here and is rethrown unchecked.
							method.invoke(receiver, v);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				});
			}
		}
	}

	private static View find(Context context, View root, String name) {
		int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
		// getIdentifier gives 0 for an unknown name, which counts as no view.
		return id == 0 ? null : root.findViewById(id);
	}
}
