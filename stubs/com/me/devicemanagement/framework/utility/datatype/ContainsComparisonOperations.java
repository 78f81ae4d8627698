// Stand-in for the host framework's interface of value types that take part in limit comparisons.
package com.me.devicemanagement.framework.utility.datatype;

/**
 * Type marker: SELF is the implementing type, V the raw value it wraps (for example
 * Positive&lt;Integer&gt; is ContainsComparisonOperations&lt;Positive&lt;Integer&gt;, Integer&gt;).
 * It declares no methods, so implementors only name it.
 */
public interface ContainsComparisonOperations<SELF, V> {
}
