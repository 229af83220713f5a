/*
 * Wraps a service interface in a dynamic proxy that runs observer-style calls asynchronously. A
 * call whose last declared parameter is an interface extending Observer runs on the background
 * executor with the observer slot set to null. Its return value or error then reaches the observer
 * on the foreground executor. Every other call goes straight to the instance on the calling
 * thread.
 */
package me.android.tools.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Async {
	/**
	 * Shared by every Async built with the one-argument constructor.
	 */
	static final Executor defaultBackground = Executors.newCachedThreadPool();
	final Executor foreground, background;

	public Async(Executor foreground) {
		this(foreground, defaultBackground);
	}

	public Async(Executor foreground, Executor background) {
		this.foreground = foreground;
		this.background = background;
	}

	@SuppressWarnings("unchecked")
	public <S> S wrap(final Class<S> service, final S instance) {
		return proxy(service, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
				int nargs = args != null ? args.length : 0;
				if (nargs > 0) {
					Class<?> lastParamType = method.getParameterTypes()[nargs - 1];
					// The check uses the declared parameter type, not the argument, so a null
					// observer still takes the async path and its outcome is dropped.
					if (isValidObserver(lastParamType)) {
						Observer<Object> observer = (Observer<Object>) args[nargs - 1];
						background.execute(pack(method, instance, args, observer));
						return null;
					}
				}
				try {
					return method.invoke(instance, args);
				} catch (InvocationTargetException e) {
					// The caller gets the target's own exception, not its reflective wrapper.
					throw e.getCause();
				}
			}
		});
	}

	boolean isValidObserver(Class<?> c) {
		return c.isInterface() && Observer.class.isAssignableFrom(c);
	}

	Runnable pack(final Method m, final Object x, final Object[] args, Observer<Object> obs) {
		final Observer<Object> wobs = new ObserverWrapper<Object>(obs, foreground);
		return new Runnable() {
			@Override
			public void run() {
				try {
					// The target receives null in place of the observer, so it must report its
					// outcome by returning a value.
					args[args.length - 1] = null;
					wobs.onResult(m.invoke(x, args));
				} catch (Throwable e) {
					// Reflection wraps the target's exceptions in InvocationTargetException, so
					// getCause yields the target's own error.
					wobs.onError(e.getCause());
				}
			}
		};
	}

	<T> T proxy(Class<T> type, InvocationHandler h) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, h);
	}

	static class ObserverWrapper<T> implements Observer<T> {
		final Observer<T> base;
		final Executor exec;

		public ObserverWrapper(Observer<T> base, Executor exec) {
			this.base = base;
			this.exec = exec;
		}

		@Override
		public void onResult(final T result) {
			if (base != null) exec.execute(new Runnable() {
				@Override
				public void run() {
					base.onResult(result);
				}
			});
		}

		@Override
		public void onError(final Throwable error) {
			if (base != null) exec.execute(new Runnable() {
				@Override
				public void run() {
					base.onError(error);
				}
			});
		}
	}

	public interface Observer<T> {

		void onResult(T result);

		void onError(Throwable error);

	}
}
