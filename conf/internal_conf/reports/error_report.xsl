<?xml version="1.0" encoding="UTF-8"?>
<!-- ErrorLog.xml: the files that could not be parsed and the entities that failed, by type. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/ErrorLog">
    <html><head><title>Migration Errors</title></head><body>
      <h2>Migration Errors</h2>
      <xsl:if test="Errors/NotParsedFiles">
        <h3>Files not parsed</h3>
        <table border="1">
          <tr><th>File</th><th>Status</th><th>Message</th><th>Exception</th></tr>
          <xsl:for-each select="Errors/NotParsedFiles/File">
            <tr><td><xsl:value-of select="FileName"/></td><td><xsl:value-of select="Status"/></td><td><xsl:value-of select="Message"/></td><td><xsl:value-of select="exception/message"/></td></tr>
          </xsl:for-each>
        </table>
      </xsl:if>
      <xsl:for-each select="Errors/ErrorEntities/*">
        <h3><xsl:value-of select="name()"/></h3>
        <table border="1">
          <tr><th>Name</th><th>File</th><th>Lines</th><th>Status</th><th>Message</th></tr>
          <xsl:for-each select="Entity">
            <tr><td><xsl:value-of select="@name"/></td><td><xsl:value-of select="@filename"/></td><td><xsl:value-of select="@linecout"/></td><td><xsl:value-of select="@status"/></td><td><xsl:value-of select="@message"/></td></tr>
          </xsl:for-each>
        </table>
      </xsl:for-each>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
