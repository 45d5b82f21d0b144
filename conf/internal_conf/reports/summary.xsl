<?xml version="1.0" encoding="UTF-8"?>
<!-- Summary.xml: the run's figures and the entities converted per type. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/Summary">
    <html><head><title>Migration Summary</title></head><body>
      <h2>Migration Summary</h2>
      <table border="1">
        <tr><td>Product</td><td><xsl:value-of select="ProductName"/>&#160;<xsl:value-of select="ProductVersion"/></td></tr>
        <tr><td>Project</td><td><xsl:value-of select="ProjectName"/></td></tr>
        <tr><td>Start time</td><td><xsl:value-of select="StartTime"/></td></tr>
        <tr><td>End time</td><td><xsl:value-of select="EndTime"/></td></tr>
        <tr><td>Total lines</td><td><xsl:value-of select="TotalLines"/></td></tr>
        <tr><td>Output directory</td><td><xsl:value-of select="OutputDirectory"/></td></tr>
        <tr><td>Total files</td><td><xsl:value-of select="TotalFiles"/></td></tr>
        <tr><td>Files not parsed</td><td><xsl:value-of select="NotParsedFiles"/></td></tr>
        <tr><td>Migration percentage</td><td><xsl:value-of select="MigrationPercentage"/>%</td></tr>
      </table>
      <h3>Conversion summary</h3>
      <table border="1">
        <tr><th>Type</th><th>Total</th><th>Not converted</th></tr>
        <xsl:for-each select="ConversionSummary/Entity">
          <tr><td><xsl:value-of select="Type"/></td><td><xsl:value-of select="Total"/></td><td><xsl:value-of select="NotConverted"/></td></tr>
        </xsl:for-each>
      </table>
      <p><a href="detailed_report.html">Entities</a> | <a href="error_report.html">Errors</a> | <a href="mig_report.html">Trace</a></p>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
