<?xml version="1.0"?>
<!-- A trace's requests as a nested list (the request given is highlighted); mode callstack shows the
     chain from the root to that request, mode subrequests the request's own sub-requests. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="request"/>
  <xsl:param name="mode"/>
  <xsl:variable name="hash" select="/trace/hash | /detail/trace/hash"/>
  <xsl:template match="/">
    <div class="visualizer-trace">
      <xsl:choose>
        <xsl:when test="$mode = 'callstack'">
          <h3>Call stack</h3>
          <ol class="callstack"><xsl:for-each select="//request[index = $request]/ancestor-or-self::request"><li><xsl:apply-templates select="." mode="link"/></li></xsl:for-each></ol>
        </xsl:when>
        <xsl:when test="$mode = 'subrequests'">
          <h3>Sub-requests</h3>
          <ul><xsl:apply-templates select="/detail/request/request"/></ul>
        </xsl:when>
        <xsl:otherwise>
          <h3><xsl:value-of select="/trace/identifier"/> (<xsl:value-of select="/trace/duration"/> ms)</h3>
          <ul><xsl:apply-templates select="/trace/request"/></ul>
        </xsl:otherwise>
      </xsl:choose>
    </div>
  </xsl:template>
  <xsl:template match="request">
    <li>
      <xsl:if test="index = $request"><xsl:attribute name="class">highlight</xsl:attribute></xsl:if>
      <xsl:apply-templates select="." mode="link"/>
      <xsl:if test="request"><ul><xsl:apply-templates select="request"/></ul></xsl:if>
    </li>
  </xsl:template>
  <xsl:template match="request" mode="link">
    <a href="/tools/ae/view/visualizer/{$hash}/detail/{index}"><xsl:value-of select="verb"/><xsl:text> </xsl:text><xsl:value-of select="identifier"/></a>
    (<xsl:value-of select="endpoint"/>, <xsl:value-of select="time"/> ms)
  </xsl:template>
</xsl:stylesheet>
