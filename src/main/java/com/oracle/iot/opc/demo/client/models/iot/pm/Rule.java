/*
 * Pm rule model that declares no fields, so calling setField on it always throws
 * NoSuchFieldException.
 */
package com.oracle.iot.opc.demo.client.models.iot.pm;

public class Rule extends BaseModel {

    public Rule() {};
}
