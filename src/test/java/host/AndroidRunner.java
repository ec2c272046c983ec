// Stands in for Android's System.runFinalizersOnExit, which the JDK no longer has: a Robolectric
// runner whose interceptor makes the call do nothing, as the host's own calls would, in the
// classes that a test's @Config(instrumentedPackages) names.
package host;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

public class AndroidRunner extends RobolectricTestRunner {

	public AndroidRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Collection<Interceptor> findInterceptors() {
		// Keeps all of Robolectric's own interceptors and adds one more.
		Collection<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
		interceptors.add(new RunFinalizersOnExit());
		return interceptors;
	}

	public static class RunFinalizersOnExit extends Interceptor {

		public RunFinalizersOnExit() {
			// Targets calls to System.runFinalizersOnExit in the instrumented classes.
			super(new MethodRef(System.class, "runFinalizersOnExit"));
		}

		/**
		 * An empty body, so a routed call does nothing; getMethodHandle finds it by name and type.
		 */
		public static void runFinalizersOnExit(boolean value) {
		}

		@Override
		public Function<Object, Object> handle(MethodSignature methodSignature) {
			// The reflective path likewise does nothing and returns null, as fits a void method.
			return (theClass, value, params) -> null;
		}

		@Override
		public MethodHandle getMethodHandle(String methodName, MethodType type)
				throws NoSuchMethodException, IllegalAccessException {
			// Looks up a static method of this class with the intercepted name and type, so any
			// other name or signature throws NoSuchMethodException.
			return MethodHandles.lookup().findStatic(RunFinalizersOnExit.class, methodName, type);
		}
	}
}
