/*
 * Base for storage classes that must supply an initialize step.
 */
package com.d0x7.utils.database;

public abstract class Repository {

    public abstract void initialize();

}
