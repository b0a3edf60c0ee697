package com.drarimex.photodownloader;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host fix: Robolectric's own Filter shadow filters on the calling thread; this one runs
 * Android's Filter, which filters on its own thread and publishes on the main one.
 */
@Implements(Filter.class)
public class ShadowThreadedFilter {

	@RealObject
	private Filter realObject;

	@Implementation
	protected void filter(CharSequence constraint, Filter.FilterListener listener) {
		reflector(FilterReflector.class, realObject).filter(constraint, listener);
	}

	@ForType(Filter.class)
	interface FilterReflector {
		@Direct
		void filter(CharSequence constraint, Filter.FilterListener listener);
	}
}
