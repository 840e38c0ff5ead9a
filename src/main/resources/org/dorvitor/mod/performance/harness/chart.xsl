<?xml version="1.0"?>
<!-- The test rows of a benchmark result (sync, async, load or cache) as an HTML table; the set
     column names the element each row sits in. A <null/> result gives an empty table. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <table class="nkmark10-chart">
      <xsl:if test="//test">
        <tr>
          <th>set</th>
          <xsl:for-each select="(//test)[1]/*"><th><xsl:value-of select="name()"/></th></xsl:for-each>
        </tr>
      </xsl:if>
      <xsl:for-each select="//test">
        <tr>
          <td><xsl:value-of select="name(..)"/></td>
          <xsl:for-each select="*"><td><xsl:value-of select="."/></td></xsl:for-each>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
