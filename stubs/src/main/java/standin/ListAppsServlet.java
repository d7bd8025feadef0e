/*
 * Stand-in for the device's SAS manager app list (/dsdk/type2/SasManager/ListAppsServlet): answers
 * "cmd=list" (the only command the product sends) with the product ids of the apps registered with the ComManager.
 */
package standin;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.ricoh.dsdk.osgi.service.comManager.ComManager;

public class ListAppsServlet extends HttpServlet {

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		listApps(req, resp);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		listApps(req, resp);
	}

	private void listApps(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		List productIds = ComManager.getInstance().productIds();
		resp.setContentType("text/xml");
		resp.setCharacterEncoding("UTF-8");
		PrintWriter out = resp.getWriter();
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<apps>");
		for (int i = 0; i < productIds.size(); i++) {
			out.println("<app><productid>" + productIds.get(i) + "</productid></app>");
		}
		out.println("</apps>");
		out.close();
	}
}
