/*
 * Stand-in for the partner utility library's servlet-context store of shared objects (not served by
 * any registry): the objects are ServletContext attributes named after the class they are kept under.
 */
package com.adobe.sign.partner.servlet;

import com.adobe.sign.partner.context.Dependencies;

import javax.servlet.ServletContext;

public class ServletDependencies implements Dependencies {

    private final ServletContext servletContext;

    public ServletDependencies(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public static Dependencies of(ServletContext servletContext) {
        return new ServletDependencies(servletContext);
    }

    @Override
    public <T> T get(Class<T> type) {
        return type.cast(servletContext.getAttribute(type.getName()));
    }

    @Override
    public void put(Object value) {
        servletContext.setAttribute(value.getClass().getName(), value);
    }

    @Override
    public <T> void put(Class<T> type, T value) {
        servletContext.setAttribute(type.getName(), value);
    }

    public void remove(Class<?> type) {
        servletContext.removeAttribute(type.getName());
    }
}
