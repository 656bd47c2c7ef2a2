/*
 * Stand-in for Google Analytics (not served): builds hits as maps, which the Tracker stand-in
 * drops.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	protected static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> hit = new HashMap<String, String>();

		@SuppressWarnings("unchecked")
		T set(String key, Object value) {
			hit.put(key, String.valueOf(value));
			return (T) this;
		}

		public T setCategory(String category) {
			return set("category", category);
		}

		public T setLabel(String label) {
			return set("label", label);
		}

		public T setValue(long value) {
			return set("value", value);
		}

		public T setCustomDimension(int index, String dimension) {
			return set("cd" + index, dimension);
		}

		public T setCustomMetric(int index, float metric) {
			return set("cm" + index, metric);
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder setAction(String action) {
			return set("action", action);
		}
	}

	public static class TimingBuilder extends HitBuilder<TimingBuilder> {
		public TimingBuilder setVariable(String variable) {
			return set("variable", variable);
		}
	}

	public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
		public ExceptionBuilder setDescription(String description) {
			return set("description", description);
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			return set("fatal", fatal);
		}
	}
}
