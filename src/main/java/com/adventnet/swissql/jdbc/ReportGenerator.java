/*
 * Reads a migration log text file, groups the query records in it by the source file each came
 * from, and writes a set of linked HTML report pages. main parses the log line by line into one
 * map of field names to values per query and passes each finished map to addRow, which files it
 * under its FILENAME value in the shared static contentMap. createReport then walks contentMap
 * once, writing one details page per file while building the summary table and the
 * table-of-contents links. The static initializer fills homeDir and the page templates before main
 * runs, and main must set reportsPath before createReport uses it.
 */
package com.adventnet.swissql.jdbc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/*
* Basic Report generator for the Migration Logs
*/

public class ReportGenerator
{
    /**
     * Maps each FILENAME value to an ArrayList of per-query HashMaps, kept in log order within
     * each file. Because it is a HashMap, its iteration order, not the log order, decides the
     * order and serial numbers of files in the summary and the table of contents.
     */
    static HashMap contentMap = new HashMap();

    String head = "<html><body><br><br><table>";
    String foot = "</table></body></html>";

	private static String homeDir = null;
	/**
	 * Remains null until main assigns it; string concatenation would then turn "summary.html" into
	 * "nullsummary.html", so createReport depends on main running first.
	 */
	private static String reportsPath = null;
    private static String center = null;
    private static String index = null;
    private static String top = null;
    private static String leftHead = null;

    static
    {
        homeDir = System.getProperty("user.dir") + File.separator;

        center  = "<html><body topmargin=\"0\" leftmargin=\"0\" bgcolor=\"#ffffff\" marginheight=\"0\" marginwidth=\"0\">" +
             "<table align=\"center\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\"" +
             "height=\"100%\" width=\"100%\">" +
             "<tbody><tr><td align=\"center\"><img src=\"file:///" + homeDir + "image_files/collage.png\" height=\"165\"" +
             "width=\"500\"></td></tr></tbody></table></body></html>";

        // A frameset that loads top.html, toc.html and main.html by relative name; createReport
        // writes all three into the same directory as index.html, so the frames resolve when
        // index.html is opened.
        index   = "<html><head><title>:: Migration Report ::</title></head>" +
            "<frameset rows=\"98,*\" cols=\"*\" frameborder=\"NO\" border=\"0\" framespacing=\"0\">" +
            "<frame name=\"top\" scrolling=\"NO\" noresize src=\"top.html\" >" +
            "<frameset cols=\"200,799*\" frameborder=\"NO\" border=\"0\" framespacing=\"0\" rows=\"*\"> " +
            "<frame name=\"left\" noresize  src=\"toc.html\">" +
            "<frame name=\"main\" src=\"main.html\"></frameset></frameset><noframes> " +
            "<body bgcolor=\"#FFFFFF\"></body></noframes> </html>";

        top     = "<html><head><title>:: Migration Report ::</title></head>"+
            "<body topmargin=\"0\" leftmargin=\"0\" bgcolor=\"#000000\" marginheight=\"0\"" +
            "marginwidth=\"0\"><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" " +
            "width=\"100%\"><tbody><tr><td align=\"left\" valign=\"top\" width=\"100%\">" +
            "<table background=\"file:///" + homeDir + "image_files/tile.png\" border=\"0\" cellpadding=\"0\"" +
            "cellspacing=\"0\" width=\"100%\"><tbody><tr>" +
            "<td align=\"left\"><img src=\"file:///" + homeDir + "image_files/top_left.png\" border=\"0\"" +
            "height=\"98\" width=\"283\"></td>" +
            "<td align=\"right\"><img src=\"file:///" + homeDir + "image_files/logo.png\" border=\"0\"" +
            "height=\"98\" width=\"133\"></td></tr></tbody></table></td></tr><tr>" +
            "<td><img src=\"file:///" + homeDir + "image_files/spacer.gif\" height=\"5\" width=\"1\"></td></tr>" +
            "</tbody></table></body></html>";

        // Deliberately left open inside a tbody: createReport appends one link row per file and
        // then the closing tags to complete toc.html.
        leftHead = "<html><body topmargin=\"0\" leftmargin=\"0\"" +
            "bgcolor=\"#eef7ff\" marginheight=\"0\"" +
            "marginwidth=\"0\"><table border=\"0\" cellpadding=\"4\" cellspacing=\"2\" height=\"105\"" +
            "width=\"50%\"><tbody><tr><th height=\"21\" valign=\"CENTER\"><br></th></tr>" +
            "<tr><td>Migration Summary</td></tr>" +
            "<tr><td height=\"53\" nowrap=\"nowrap\"><font color=\"#000000\">" +
            "<a class=\"tablelink\" href=\"summary.html\" target=\"main\">[Summary]</a>" +
            "<br><br></font></td></tr>" +
            "<tr><td>Migration Details</td></tr>" +
            "<tr><td height=\"13\" nowrap=\"nowrap\"><table cellspacing=\"3\" width=\"50%\">" +
            "<tbody>";

    }

    /**
     * The optional first argument replaces the log path and the optional second replaces the
     * output directory; both defaults are relative to the working directory.
     */
    public static void main(String args[])
    {
        try
        {
            String fileName     = "debug/MigrationLogs.txt";
            String reportsDir           = "migration_reports";
            if(args.length > 0)
            {
                fileName = args[0];
                if(args.length > 1)
                {
                    reportsDir  = args[1];
                }
            }
            File inputFile      = new File(fileName);
            File f              = new File(reportsDir);
            if(!f.exists())
            {
                // mkdirs also creates missing parent directories; if creation fails, the later
                // FileOutputStream calls in createReport throw and the error is printed there.
                f.mkdirs();
            }
            reportsPath = reportsDir + File.separator;
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(inputFile);
            }
            catch(FileNotFoundException ex)
            {
                System.err.println("Unable to find Migration Logs file in the specified path : "+fileName);
                // Ends the run here, because fis would otherwise stay null and the reader below
                // could not be built.
                System.exit(0);
            }
            // InputStreamReader without a charset argument decodes the log with the platform
            // default encoding.
            BufferedReader bReader      = new BufferedReader(new InputStreamReader(fis));
            String line                 = null;
            StringBuffer sBuf           = new StringBuffer();
            HashMap innerMap            = new HashMap();
            String key                  = null;
            // Expected log layout: a QUERY_BEGIN line starts each query, a field line has the form
            // KEY<=*$=>value, any other line continues the current field's value, and a QUERY_END
            // line closes the last field.
            while((line = bReader.readLine()) != null)
            {
                int index = line.indexOf("*****************QUERY_BEGIN********************");
                if(index != -1)
                {
                    // A begin marker flushes the previous query's map; a map that gathered no
                    // fields is not added, so consecutive markers create no empty records.
                    if(!innerMap.isEmpty())
                    {
                        addRow(innerMap);
                        innerMap    = new HashMap();
                    }
                }
                else if(line.indexOf("<=*$=>") != -1)
                {
                    // A new field line first stores the text gathered for the previous field. key
                    // is null for the first field of a query, because QUERY_END resets it, so text
                    // buffered since then is discarded instead of being stored.
                    if(key != null)
                    {

                        String value = sBuf.toString().trim();
                        if(value.endsWith("\n"))
                        {
                            value   = value.substring(0, value.length()-1);
                        }
                        innerMap.put(key, value);
                    }
                    // The key is the text before the first delimiter, and the value starts 6
                    // characters after it, the delimiter's length; for example "STATUS<=*$=>1"
                    // gives key STATUS and a buffer of "1\n".
                    key     = line.substring(0, line.indexOf("<=*$=>"));
                    sBuf        = new StringBuffer();
                    sBuf.append(line.substring(line.indexOf("<=*$=>")+6));
                    sBuf.append("\n");
                }
                else if(line.indexOf("*****************QUERY_END********************") != -1)
                {
                    // The field closed by QUERY_END is stored untrimmed and keeps its trailing
                    // newline, for example "null\n"; this is why STATUS and COMMENT are trimmed
                    // before they are compared later.
                    String value    = sBuf.toString();
                    innerMap.put(key, value);
                    // Resetting key stops the next field line from storing this buffer a second
                    // time under the old key.
                    key             = null;
                }
                else
                {
                    // Continuation lines keep their line breaks. Lines read while key is null,
                    // such as those between QUERY_END and the next field, also land here but are
                    // dropped when the next field line replaces sBuf.
                    sBuf.append(line+"\n");
                }
            }
            bReader.close();
            // Flushes the final query, because no further QUERY_BEGIN line arrives to trigger the
            // flush inside the loop.
            if(!innerMap.isEmpty())
            {
                addRow(innerMap);
            }

            createReport();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Writes one "<fName>_report.html" per file, then summary.html, toc.html, main.html,
     * index.html and top.html. Per file, STATUS "0" counts as not migrated, "1" as migrated, and
     * any other or missing value as unknown, computed as size minus both counts; for example 5
     * queries with three "1", one "0" and one missing STATUS give 3, 1 and 1.
     */
    private static void createReport()
    {
        try
        {
            Set keySet          = contentMap.keySet();
            Iterator keyIter    = keySet.iterator();

            StringBuffer summaryBuffer      = new StringBuffer();
            StringBuffer indexBuffer        = new StringBuffer();

            summaryBuffer.append("<html><body bgcolor=\"#FFFFFF\">");
            summaryBuffer.append("<br>");
            summaryBuffer.append("<table  border=\"0\" cellspacing=\"1\" cellpadding=\"1\" bgcolor=\"#33ccff\" width=\"100%\">" +
                "<tbody><tr bgcolor=\"#eef7ff\"><td>" +
                "<br><center><b><u>Migration Summary</u></b></center><br>" +
                "The Table given below presents a summary of query migrations performed by the SwisSQL SQLOne API. " +
                "The table contains a listing of the number of queries migrated by the API in the various Java files present as part of the appliation." +
                "<br>" +
                "<br></td></tr></tbody></table>" +
                "<br>");
            summaryBuffer.append("<table style=\"width: 100%; text-align: left;\" border=\"1\" cellpadding=\"2\" " +
                "cellspacing=\"2\"><tbody>");
            summaryBuffer.append("<tr><td colspan=\"1\" rowspan=\"2\"" +
                "style=\"text-align: center; font-weight: bold; vertical-align: middle;\">S.No<br></td>" +
                "<td colspan=\"1\" rowspan=\"2\"" +
                "style=\"text-align: center; font-weight: bold; vertical-align: middle;\">FileName<br></td>" +
                "<td colspan=\"4\" rowspan=\"1\"" +
                "style=\"text-align: center; font-weight: bold; vertical-align: middle;\">Migration Status<br></td></tr>" +
                "<tr><td style=\"text-align: center; font-weight: bold; vertical-align: middle;\">Total Queries" +
                "</td><td style=\"text-align: center; font-weight: bold; vertical-align: middle;\">Converted</td>" +
                "<td style=\"text-align: center; font-weight: bold; vertical-align: middle;\">NotConverted</td>" +
                "<td style=\"text-align: center; font-weight: bold; vertical-align: middle;\">Unknown<br></td></tr>");

            // 1-based serial number shown in the summary's S.No column, incremented once per file.
            int count = 0;
            while(keyIter.hasNext())
            {
                count++;
                // The same fName appears in the output file name, in the page title and in the
                // href of both the summary and the toc, so every link matches the page written for
                // that file.
                String fName            = keyIter.next().toString();
                ArrayList valueList     = (ArrayList)contentMap.get(fName);
                int noSuccess           = 0;
                int noError             = 0;
                int size                = valueList.size();
                StringBuffer sBuf       = new StringBuffer();
                sBuf.append("<html><body bgcolor=\"#FFFFFF\">");
                sBuf.append("<table  border=\"0\" cellspacing=\"1\" cellpadding=\"1\" bgcolor=\"#EEEEEE\" width=\"100%\">" +
                    "<tbody><tr bgcolor=\"#eef7ff\"><td>" +
                    "<br><center><b><u>Migration Details for File : "+fName+"</u></b></center><br><br>" +
                    "</td></tr>");

                StringBuffer fBuf       = new StringBuffer();
                for(int i = 0; i < size; i++)
                {
                    HashMap map         = (HashMap)valueList.get(i);
                    String status       = "UNKNOWN";
                    // Only the trimmed exact values "0" and "1" change the counters, using the
                    // same rule as getHtmlTable, so the counts agree with the status colours on
                    // the details page.
                    if(map.containsKey("STATUS"))
                    {
                        status  = (String)map.get("STATUS");
                        if(status.trim().equals("0"))
                        {
                            status      = "ERROR";
                            noError++;
                        }
                        else if(status.trim().equals("1"))
                        {
                            status      = "SUCCESS";
                            noSuccess++;
                        }
                    }
                    // Queries are numbered from 1 in list order, which is the order in which they
                    // appeared in the log for this file.
                    fBuf.append("<br><br><b>Query : "+(i+1)+"</b><br><br>");
                    fBuf.append(getHtmlTable(map));
                }
                // The file's totals table is placed above the per-query tables, which is why those
                // tables were gathered in fBuf first.
                sBuf.append("<tr><td>" +
                    "<table  border=\"0\" cellspacing=\"1\" cellpadding=\"1\" bgcolor=\"#CCCCCC\" width=\"100%\">" +
                    "<tbody><tr bgcolor=\"#eef7ff\"><td>File Name </td><td>"+fName+"</td></tr>" +
                    "<tr bgcolor=\"#eef7ff\"><td>Total Queries </td><td><b>"+size+"</b></td></tr>" +
                    "<tr bgcolor=\"#eef7ff\"><td>Migrated </td><td><font color=\"#009900\"><b>"+noSuccess+"</b></font></td></tr>" +
                    "<tr bgcolor=\"#eef7ff\"><td>Not Migrated </td><td><font color=\"#FF0000\"><b>"+noError+"</b></font></td></tr>" +
                    "<tr bgcolor=\"#eef7ff\"><td>Status Unknown </td><td><font color=\"#666666\"><b>"+(size - noSuccess - noError)+"</b></font></td></tr>" +
                    "</tbody></table>" +
                    "</td></tr></tbody></table>");
                sBuf.append(fBuf.toString());
                sBuf.append("</body></html>");

                File outputFile         = new File(reportsPath+fName+"_report.html");
                FileOutputStream fos    = new FileOutputStream(outputFile);

                // getBytes without a charset argument encodes with the platform default, and the
                // pages declare no charset, so non-ASCII text depends on matching defaults when
                // the page is viewed.
                fos.write(sBuf.toString().getBytes());
                fos.close();

                // Append the rows into the string buffer
                summaryBuffer.append("<tr>");
                summaryBuffer.append("<td>" + count + "</td>");
                // The link is relative, so it works only while summary.html and the details pages
                // sit in the same reportsPath directory.
                summaryBuffer.append("<td><a href=\"" + fName+"_report.html\">"+fName+"</a></td>");
                summaryBuffer.append("<td><center><b>" + size + "</b></center></td>");
                summaryBuffer.append("<td><center><font color=\"#009900\"><b>" + noSuccess + "</b></font></center></td>");
                summaryBuffer.append("<td><center><font color=\"#FF0000\"><b>" + noError + "</b></font></center></td>");
                summaryBuffer.append("<td><center><font color=\"#666666\"><b>" + (size - noSuccess - noError) + "</b></font></center></td>");
                summaryBuffer.append("</tr>");

                // Each toc entry targets the "main" frame that index.html defines, so choosing a
                // file replaces the start image with that file's details page.
                indexBuffer.append("<tr><td>"+
                    "<img src=\"file:///"+homeDir+"image_files/bullet.png\" border=\"0\" height=\"11\"" +
                    "width=\"11\"></td><td width=\"99%\"><a class=\"tablelink\"" +
                    "href=\""+fName+"_report.html"+"\" target=\"main\">"+fName+"</a></td></tr>");
            }
            summaryBuffer.append("<br></body></html>");

            // summary.html is written only after the loop, since its rows come from the per-file
            // counts gathered there.
            FileOutputStream fos = new FileOutputStream(reportsPath+"summary.html");
            fos.write(summaryBuffer.toString().getBytes());
            fos.close();

            // Finish toc.html
            indexBuffer.append("</tbody></table></td></tr></tbody></table></body></html>");
            // Completes the open template in leftHead with the collected rows and the closing tags
            // appended just above.
            String tocString        = leftHead + indexBuffer.toString();
            FileOutputStream tocfos = new FileOutputStream(reportsPath+"toc.html");
            tocfos.write(tocString.getBytes());
            tocfos.close();

            // main.html holds only the centred image page; it is the initial content of the "main"
            // frame until a link is chosen.
            FileOutputStream mainfos = new FileOutputStream(reportsPath+"main.html");
            mainfos.write(center.getBytes());
            mainfos.close();

            FileOutputStream indexfos = new FileOutputStream(reportsPath+"index.html");
            indexfos.write(index.getBytes());
            indexfos.close();

            FileOutputStream topfos = new FileOutputStream(reportsPath+"top.html");
            topfos.write(top.getBytes());
            topfos.close();
        }
        catch(Exception ex)
        {
            // An exception here stops the remaining writes; pages written before it stay on disk,
            // and main's own handler is never reached because the exception is caught here.
            ex.printStackTrace();
        }
    }

    /**
     * Builds one query's table with the rows always in this order: method name, line number,
     * status, source query, converted query, comment. A missing key is shown as UNKNOWN, or as a
     * blank cell for the comment. Queries and comments are escaped as HTML text; the other map
     * values are inserted as they are.
     */
    private static String getHtmlTable(HashMap map)
    {
        StringBuffer sBuf   = new StringBuffer();
        sBuf.append("<table width=\"90%\" bgcolor=\"#999999\"" +
            "cellpadding=\"1\" cellspacing=\"1\"><tbody>");
        if(map.get("METHODNAME") != null)
        {
            sBuf.append("<tr bgcolor=\"#FFFFFF\">");
            sBuf.append("<td style=\"width: 30%;\">Method Name </td>");
            sBuf.append("<td>" + map.get("METHODNAME") + "</td>");
            sBuf.append("</tr>");
        }
        else
        {
            sBuf.append("<tr bgcolor=\"#FFFFFF\">");
            sBuf.append("<td>Method Name </td>");
            sBuf.append("<td>UNKNOWN</td>");
            sBuf.append("</tr>");
        }
        if(map.get("LINENUMBER") != null)
        {
            sBuf.append("<tr bgcolor=\"#FFFFFF\">");
            sBuf.append("<td>Line Number </td>");
            sBuf.append("<td>" + map.get("LINENUMBER") + "</td>");
            sBuf.append("</tr>");
        }
        else
        {
            sBuf.append("<tr bgcolor=\"#FFFFFF\">");
            sBuf.append("<td>Line Number </td>");
            sBuf.append("<td>UNKNOWN</td>");
            sBuf.append("</tr>");
        }
        if(map.get("STATUS") != null)
        {
            sBuf.append("<tr bgcolor=\"#FFFFFF\">");
            sBuf.append("<td>Conversion Status </td>");
            String status   = (String)map.get("STATUS");
            // Trimming is needed because STATUS keeps a trailing newline when it is the last field
            // before QUERY_END.
            if(status.trim().equals("0"))
            {
                status      = "ERROR";
                sBuf.append("<td><font color=\"#FF0000\"><b>" + status + "</b></font></td>");
            }
            else if(status.trim().equals("1"))
            {
                status      = "SUCCESS";
                sBuf.append("<td><font color=\"#009900\"><b>" + status + "</b></font></td>");
            }
            else
            {
                sBuf.append("<td><font color=\"#666666\"><b>UNKNOWN</b></font></td>");
            }
            sBuf.append("</tr>");
        }
        else
        {
            sBuf.append("<tr bgcolor=\"#FFFFFF\">");
            sBuf.append("<td>Conversion Status </td>");
            sBuf.append("<td><font color=\"#666666\"><b>UNKNOWN</b></font></td>");
            sBuf.append("</tr>");
        }
        if(map.get("SOURCEQUERY") != null)
        {
            sBuf.append("<tr bgcolor=\"#FFFFFF\">");
            sBuf.append("<td>Source Query </td>");
            sBuf.append("<td><font color=\"#0000FF\">" + escape(map.get("SOURCEQUERY")) + "</font></td>");
            sBuf.append("</tr>");
        }
        else
        {
            // Unlike the other fallback rows, a missing source query gets a grey row background,
            // which makes such queries stand out in the list.
            sBuf.append("<tr bgcolor=\"#666666\">");
            sBuf.append("<td>Source Query </td>");
            sBuf.append("<td>UNKNOWN</td>");
            sBuf.append("</tr>");
        }
        if(map.get("CONVERTEDQUERY") != null)
        {
            sBuf.append("<tr bgcolor=\"#FFFFFF\">");
            sBuf.append("<td>Converted Query </td>");
            sBuf.append("<td bgcolor=\"#FFFFD7\">" + escape(map.get("CONVERTEDQUERY")) + "</td>");
            sBuf.append("</tr>");
        }
        else
        {
            sBuf.append("<tr bgcolor=\"#FFFFFF\">");
            sBuf.append("<td>Converted Query </td>");
            sBuf.append("<td bgcolor=\"#FFFFD7\">UNKNOWN</td>");
            sBuf.append("</tr>");
        }
        // A comment whose trimmed text is the word null in any letter case, such as "null\n" or
        // "NULL", is shown as an empty cell, the same as a missing key.
        if(map.get("COMMENT") != null && !(map.get("COMMENT").toString().trim().equalsIgnoreCase("null")))
        {
            sBuf.append("<tr bgcolor=\"#FFFFFF\">");
            sBuf.append("<td>Comments </td>");
            sBuf.append("<td>" + escape(map.get("COMMENT")) + "</td>");
            sBuf.append("</tr>");
        }
        else
        {
            sBuf.append("<tr bgcolor=\"#FFFFFF\">");
            sBuf.append("<td>Comments </td>");
            sBuf.append("<td> <br></td>");
            sBuf.append("</tr>");
        }
        sBuf.append("</tbody></table>");

        return sBuf.toString();
    }

    /**
     * Escapes the three characters that would otherwise be read as markup. The ampersand must be
     * replaced first; otherwise the "&" inside the new "&lt;" and "&gt;" would be escaped again.
     * For example "a<b & c" becomes "a&lt;b &amp; c".
     */
    private static String escape(Object text)
    {
        return text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Maps without a FILENAME key are dropped here and never appear in any report. Queries sharing
     * a FILENAME value collect in one list, so the lookup key must match exactly, including the
     * trailing newline kept when FILENAME was the last field before QUERY_END.
     */
    private static void addRow(HashMap map)
    {

        if(map.containsKey("FILENAME"))
        {
            String fName    = (String)map.get("FILENAME");
            if(contentMap.containsKey(fName))
            {
                ArrayList list  = (ArrayList)contentMap.get(fName);
                list.add(map);
            }
            else
            {
                ArrayList list  = new ArrayList();
                list.add(map);
                contentMap.put(fName, list);
            }
        }
    }

    static StringBuffer contentBuffer  = new StringBuffer();
}
