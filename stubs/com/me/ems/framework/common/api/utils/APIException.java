// Stand-in for the host's REST API error; the module only names it in a throws clause.
package com.me.ems.framework.common.api.utils;

public class APIException extends Exception {
}
