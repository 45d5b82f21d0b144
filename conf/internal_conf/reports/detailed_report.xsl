<?xml version="1.0" encoding="UTF-8"?>
<!-- EntityLog.xml: the converted entities, grouped by type. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/EntityLog">
    <html><head><title>Converted Entities</title></head><body>
      <h2>Converted Entities</h2>
      <xsl:for-each select="Entities/*">
        <h3><xsl:value-of select="name()"/></h3>
        <table border="1">
          <tr><th>Name</th><th>Lines</th><th>Status</th><th>Message</th></tr>
          <xsl:for-each select="Entity">
            <tr><td><xsl:value-of select="@name"/></td><td><xsl:value-of select="@linecount"/></td><td><xsl:value-of select="@status"/></td><td><xsl:value-of select="@message"/></td></tr>
          </xsl:for-each>
        </table>
      </xsl:for-each>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
