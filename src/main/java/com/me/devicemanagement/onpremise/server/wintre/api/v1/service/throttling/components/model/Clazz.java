/*
 * Binds a "class" XML tag that names a Java class and holds nested "method" tags. Validation
 * checks that the class can be instantiated and that each named method resolves on it.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model;

import com.me.devicemanagement.framework.utility.exception.Exceptionz;
import com.me.devicemanagement.framework.utility.xml.Validation;
import com.me.devicemanagement.framework.utility.xml.XMLTag;
import com.me.devicemanagement.framework.utility.xml.meta.Attr;
import com.me.devicemanagement.framework.utility.xml.meta.Tag;

@Tag("class")
public class Clazz extends XMLTag {

    @Attr
    public Class<?> name;

    public Method[] methods;

    @Tag("method")
    public class Method extends XMLTag {

        @Attr
        public String name, variable;

        @Override
        public Validation validate() {
            // Clazz.this.name refers to the outer class attribute, which the inner name field
            // shadows. getMethod(name) finds only public methods with no parameters, so a method
            // that takes arguments fails validation.
            return Validation.failIf(Exceptionz.hasException(() -> Clazz.this.name.getMethod(name)), "No accessible method : " + Clazz.this.name + "#" + name);
        }
    }

    @Override
    public Validation validate() {
        // newInstance needs an accessible no-argument constructor; if construction throws,
        // validation fails.
        return Validation.failIf(Exceptionz.hasException(() -> name.newInstance()), "Unable to instantiate : " + name);
    }
}
