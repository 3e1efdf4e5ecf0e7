/*
 * Looks up a name taken from the request path in the PostgreSQL name_map table, then either
 * redirects to the row's physical_url or, when the noredirect parameter is present, writes that
 * URL as the UTF-8 body. GET and POST both add CORS headers and then run QueryDSNS, while OPTIONS
 * only adds the headers. Connection settings come from system properties with defaults, and each
 * request opens and closes its own connection.
 */
package dsns;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class Query
 */
@WebServlet(description = "查詢 DSNS。", urlPatterns = { "/redirect/*" })
public class Query extends HttpServlet {
	private static final long serialVersionUID = 1L;
	   
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		CORSHeader(response);
		QueryDSNS(request, response);
	}
	// Any exception sets status 500 and writes the exception text. The finally block closes the
	// connection and writer on every path, including the early return for a bad URL.
	private void QueryDSNS(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Connection conn = null;
		OutputStreamWriter outStream = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
		try {
		String driver = "org.postgresql.Driver";
        String url = System.getProperty("dsns.url", "jdbc:postgresql://db.example/dsns");
        Class.forName(driver);
		Properties pr = new Properties();
		pr.put("characterEncoding","UTF-8");
		pr.put("useUnicode","TRUE"); 
		pr.put("user", System.getProperty("dsns.user", "service_user"));
		pr.put("password", System.getProperty("dsns.password", "<DB_PASSWORD>"));
        
			conn = DriverManager.getConnection(url, pr);
		    
		    String sql = "select * from name_map where name=?";
		    PreparedStatement ps = conn.prepareStatement(sql);

		    // The first path segment after the servlet path is the name to look up
		    String fullrequrl = request.getPathInfo();
		    // For path info "/test.school.example", split gives ["", "test.school.example"], so
		    // index 1 holds the name. A null path info becomes an empty array and gets the URL
		    // error message.
		    String[] parts = fullrequrl == null ? new String[0] : fullrequrl.split("/");
		    if(parts.length < 2)
		    {
		    	outStream.write("Url 錯誤，例：redirect/test.school.example");
		    	return;
		    }
		    ps.setString(1, parts[1]);
		    ResultSet result = ps.executeQuery();
		    // isBeforeFirst is false only when the query returned no rows, so the response is a
		    // 404 with an empty body.
		    if(!result.isBeforeFirst()) response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		    
		    while(result.next())
		    {
	            // Only the parameter's presence is checked, so any value, even an empty one,
	            // writes the URL as text instead of redirecting.
	            String p = request.getParameter("noredirect");
	            if(p != null)
	            {
	            	outStream.write(result.getString("physical_url"));
	            }
	            else
	            {
		    		response.sendRedirect(result.getString("physical_url"));
	            }
		    }
		} catch (Exception ex) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			outStream.write(ex.toString());
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
			outStream.close();
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		CORSHeader(response);
		QueryDSNS(request, response);
	}
	
	protected void doOptions (HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		CORSHeader(response);
	}
	
	private void CORSHeader(HttpServletResponse response) {
		response.addHeader("Access-Control-Allow-Headers", "accept, x-requested-with, content-type");
		response.addHeader("Access-Control-Allow-Origin", "*");
		response.addHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS");
	}
}
