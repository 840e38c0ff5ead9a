<?xml version="1.0"?>
<!-- A small status panel: whether capture runs and how many traces are held. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/traces">
    <div class="visualizer-widget">
      <a href="/tools/ae/view/visualizer">Visualizer</a>: capture <xsl:value-of select="substring('stoppedstarted', 1 + 7 * (started = 'true'), 7)"/>,
      <span class="count"><xsl:value-of select="count(trace)"/></span> traces
    </div>
  </xsl:template>
</xsl:stylesheet>
