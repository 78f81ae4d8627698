/*
 * Parses an XML percentage that is either a literal value or, with a leading '=', a named variable
 * to resolve later. It mirrors VariableNumber but holds a DontLimitable<Percentage_0_100>.
 * toVariable either wraps the stored literal or builds a Variable that reads the named value
 * through the supplied converter.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model;

import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.function.ThrowableSupplier;
import com.me.devicemanagement.framework.utility.xml.InvalidXmlException;
import com.me.devicemanagement.framework.utility.xml.XMLCustomDataType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;

import java.util.function.Function;

public class VariablePercentage extends XMLCustomDataType {

    /**
     * When isVariable is true, value is null and variable holds the name; otherwise variable is
     * null.
     */
    public final boolean isVariable;
    public final DontLimitable<Percentage_0_100> value;
    public final String variable;

    private VariablePercentage(boolean isVariable, DontLimitable<Percentage_0_100> value, String variable) {
        this.isVariable = isVariable;
        this.value = value;
        this.variable = variable;
    }

    public static VariablePercentage ofVariable(String variable) {
        return new VariablePercentage(true, null, variable);
    }

    public static VariablePercentage ofValue(String value) {
        return new VariablePercentage(false, DontLimitable.percentage(value), null);
    }

    /**
     * For example, "=ratio" gives a variable named ratio, "75" goes to DontLimitable.percentage,
     * and a lone "=" throws InvalidXmlException.
     */
    public static VariablePercentage convert(String text) {
        if (text.startsWith("=")) {
            if (text.length() == 1) {
                throw new InvalidXmlException("Empty variable");
            } else {
                return ofVariable(text.substring(1));
            }
        } else {
            return ofValue(text);
        }
    }

    public Variable<DontLimitable<Percentage_0_100>> toVariable(final Function<String, ThrowableSupplier<Object, InvalidWintreConfigException>> variableToValueConverter) {
        if (isVariable) {
            // The converter is applied once, when toVariable is called; the value itself is read
            // later through the getter.
            ThrowableSupplier<Object, InvalidWintreConfigException> valueGetter = variableToValueConverter.apply(variable);
            // Unchecked cast: if the variable resolves to some other type, the failure appears
            // only where the value is used.
            return new Variable<DontLimitable<Percentage_0_100>>(() -> (DontLimitable<Percentage_0_100>) valueGetter.getWithoutException());
        } else {
            return Variable.ofValue(value);
        }
    }
}
