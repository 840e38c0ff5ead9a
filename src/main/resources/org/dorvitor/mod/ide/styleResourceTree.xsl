<?xml version="1.0"?>
<!-- The files of a module: the dir/res tree, excluded files marked, the writable flag and the initial file. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="hash"/>
  <xsl:template match="/dir">
    <div class="module-files" entity="{$hash}">
      <p>Writable: <span class="writable"><xsl:value-of select="@writable"/></span></p>
      <p>Initial file: <span class="initialFile"><xsl:value-of select="@initialFile"/></span></p>
      <ul><xsl:apply-templates select="dir | res"/></ul>
    </div>
  </xsl:template>
  <xsl:template match="dir">
    <li class="dir"><xsl:value-of select="@name"/>/<ul><xsl:apply-templates select="dir | res"/></ul></li>
  </xsl:template>
  <xsl:template match="res">
    <li class="res" id="{@id}">
      <xsl:if test="excluded = 'true'"><xsl:attribute name="class">res excluded</xsl:attribute></xsl:if>
      <xsl:value-of select="@name"/>
      <xsl:if test="excluded = 'true'"> (excluded)</xsl:if>
    </li>
  </xsl:template>
</xsl:stylesheet>
