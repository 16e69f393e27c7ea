<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xs="http://www.w3.org/2001/XMLSchema">
  <xsl:import-schema schema-location="order.xsd"/>
  <xsl:output method="text"/>
  <xsl:template match="document-node(schema-element(order))">
    <xsl:value-of select="sum(//item/@qty)"/>
  </xsl:template>
</xsl:stylesheet>
