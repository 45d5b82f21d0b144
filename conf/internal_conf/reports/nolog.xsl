<?xml version="1.0" encoding="UTF-8"?>
<!-- EntityLog.xml of a run in which no entity was converted. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/">
    <html><head><title>Converted Entities</title></head><body>
      <h2>Converted Entities</h2>
      <p>No entities were converted in this migration.</p>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
