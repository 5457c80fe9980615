/*
 * Holds six text values, each with a plain getter and setter. Nothing is checked or derived, so a
 * field stays null until it is set and keeps whatever value, null included, its setter was last
 * given.
 */
package com.selmero.generator;

/**
 * One row of the merge matrix.
 */
public class CSVBean
{
    /**
     * The six fields are independent: each setter assigns only its own field.
     */
    private String action;
    private String clientAction;
    private String modules;
    private String menuNavigation;
    private String object;
    private String objectType;

    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public String getClientAction() { return clientAction; }
    public void setClientAction(String clientAction) { this.clientAction = clientAction; }
    public String getModules() { return modules; }
    public void setModules(String modules) { this.modules = modules; }
    public String getMenuNavigation() { return menuNavigation; }
    public void setMenuNavigation(String menuNavigation) { this.menuNavigation = menuNavigation; }
    public String getObject() { return object; }
    public void setObject(String object) { this.object = object; }
    public String getObjectType() { return objectType; }
    public void setObjectType(String objectType) { this.objectType = objectType; }
}
