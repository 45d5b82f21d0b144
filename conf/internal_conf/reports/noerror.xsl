<?xml version="1.0" encoding="UTF-8"?>
<!-- ErrorLog.xml of a run without errors. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/">
    <html><head><title>Migration Errors</title></head><body>
      <h2>Migration Errors</h2>
      <p>No errors occurred in this migration.</p>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
