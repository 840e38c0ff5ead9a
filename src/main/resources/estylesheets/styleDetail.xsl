<?xml version="1.0"?>
<!-- One captured request: its fields, links to its response, primary and call stack, and its sub-requests. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="subrequests"/>
  <xsl:template match="/detail">
    <xsl:variable name="base" select="concat('/tools/ae/view/visualizer/', trace/hash, '/')"/>
    <div class="visualizer-detail">
      <h3><xsl:value-of select="trace/verb"/><xsl:text> </xsl:text><xsl:value-of select="trace/identifier"/></h3>
      <table>
        <xsl:for-each select="trace/*"><tr><th><xsl:value-of select="local-name()"/></th><td><xsl:value-of select="."/></td></tr></xsl:for-each>
      </table>
      <p>
        <a href="{$base}response/{trace/index}">Response</a>
        <xsl:if test="trace/primary = 'true'"> | <a href="{$base}primary/{trace/index}">Primary</a></xsl:if>
        | <a href="{$base}callstack/{trace/index}">Call stack</a> | <a href="{$base}trace/{trace/index}">In the trace</a>
      </p>
      <xsl:copy-of select="$subrequests"/>
    </div>
  </xsl:template>
</xsl:stylesheet>
