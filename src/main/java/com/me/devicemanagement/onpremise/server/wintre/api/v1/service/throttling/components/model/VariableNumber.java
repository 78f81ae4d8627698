/*
 * Parses an XML value that is either a literal positive-integer limit or, when it starts with '=',
 * a reference to a named variable. A literal is parsed and stored at once. A reference keeps only
 * the name, and toVariable later resolves it through a caller-supplied converter, deferring the
 * read.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model;

import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.function.ThrowableSupplier;
import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.framework.utility.xml.InvalidXmlException;
import com.me.devicemanagement.framework.utility.xml.XMLCustomDataType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;

import java.util.function.Function;

public class VariableNumber extends XMLCustomDataType{

    /**
     * isVariable decides which of value and variable is set; the other is left null.
     */
    public final boolean isVariable;
    public final DontLimitable<Positive<Integer>> value;
    public final String variable;

    private VariableNumber(boolean isVariable, DontLimitable<Positive<Integer>> value, String variable) {
        this.isVariable = isVariable;
        this.value = value;
        this.variable = variable;
    }

    public static VariableNumber ofVariable(String variable){
        return new VariableNumber(true, null, variable);
    }
    
    public static VariableNumber ofValue(String value){
        return new VariableNumber(false, DontLimitable.positiveInteger(value), null);
    }
    
    /**
     * For example, "=maxConn" yields a variable named maxConn, a lone "=" is rejected, and "50" is
     * parsed as a value. The name is neither trimmed nor checked further. Null text throws
     * NullPointerException.
     */
    public static VariableNumber convert(String text){
        if(text.startsWith("=")){
            if(text.length() == 1){
                throw new InvalidXmlException("Empty variable");
            }
            else{
                return ofVariable(text.substring(1));
            }
        }
        else{
            return ofValue(text);
        }
    }
    
    public Variable<DontLimitable<Positive<Integer>>> toVariable(final Function<String, ThrowableSupplier<Object, InvalidWintreConfigException>> variableToValueConverter){
        if (isVariable) {
            // The converter runs once, here, with the variable name. The returned getter runs only
            // when the Variable calls its supplier.
            ThrowableSupplier<Object, InvalidWintreConfigException> valueGetter = variableToValueConverter.apply(variable);
            // Because of erasure this cast is unchecked, so a value of the wrong type surfaces as
            // ClassCastException only where it is used.
            return new Variable<DontLimitable<Positive<Integer>>>(() -> (DontLimitable<Positive<Integer>>) valueGetter.getWithoutException());
        } else {
            return Variable.ofValue(value);
        }
    }
}
