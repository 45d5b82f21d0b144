<?xml version="1.0" encoding="UTF-8"?>
<!-- Trace.xml: every event of the run, in order. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/Trace">
    <html><head><title>Migration Trace</title></head><body>
      <h2>Migration Trace</h2>
      <table border="1">
        <tr><th>Time</th><th>Type</th><th>Name</th><th>Status</th><th>File</th><th>Message</th><th>Error</th></tr>
        <xsl:for-each select="Event">
          <tr><td><xsl:value-of select="@time"/></td><td><xsl:value-of select="@type"/></td><td><xsl:value-of select="@name"/></td><td><xsl:value-of select="@status"/></td><td><xsl:value-of select="@filename"/></td><td><xsl:value-of select="@message"/></td><td><xsl:value-of select="@error"/></td></tr>
        </xsl:for-each>
      </table>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
