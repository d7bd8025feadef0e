package com.velralio.auth.provider;

import javax.servlet.http.HttpServlet;

/**
 * Description:
 * 	This is the base class for AAA servlets.
 * 	It declares the servletUrl() method, which is the embedded web
 * 	server address that the servlet is registered at.
 */

abstract class AAAServlet
	extends HttpServlet {

	public abstract String servletUrl();

}
