/*
 * Fills the fields of an object that carry ViewInject with views looked up by id under a root
 * view, and can attach a click listener that calls a named method by reflection. AnlActivity runs
 * this on every setContentView. initInjectedView is static, so other classes can run the same
 * injection on any object and root view.
 */
package com.telvivan.base;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.telvivan.base.annotation.view.ViewInject;

public class AnlActivity extends Activity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The decor view is the root of the whole window, so any id in the inflated layout is
		// found. This runs after super, so the views already exist.
		initInjectedView(this, getWindow().getDecorView());
	}

	protected void d(String msg) {
		Log.d(getClass().getSimpleName(), String.valueOf(msg));
	}

	/**
	 * Sets every @ViewInject field of injectedSource to the view found in sourceView.
	 */
	public static void initInjectedView(final Object injectedSource, View sourceView) {
		// getDeclaredFields covers only fields declared on the runtime class itself; annotated
		// fields inherited from a superclass are not injected.
		for (Field field : injectedSource.getClass().getDeclaredFields()) {
			ViewInject inject = field.getAnnotation(ViewInject.class);
			if (inject == null) {
				continue;
			}
			// When the id is not in the tree the field is still set, to null, and no listener is
			// attached.
			View view = sourceView.findViewById(inject.id());
			try {
				field.setAccessible(true);
				field.set(injectedSource, view);
				if (view != null && inject.click().length() > 0) {
					// getMethod finds only public methods, inherited ones included, whose single
					// parameter is exactly View; anything else throws and is wrapped below.
					final Method method = injectedSource.getClass().getMethod(inject.click(), View.class);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								method.invoke(injectedSource, v);
							} catch (InvocationTargetException e) {
								// The method's own exception is unwrapped so it surfaces instead
								// of the reflection wrapper.
								throw new RuntimeException(e.getCause());
							} catch (IllegalAccessException e) {
								throw new RuntimeException(e);
							}
						}
					});
				}
			} catch (Exception e) {
				// Any failure, such as a field whose type does not accept the view or a missing
				// click method, becomes a RuntimeException naming the field.
				throw new RuntimeException("@ViewInject " + field.getName(), e);
			}
		}
	}
}
