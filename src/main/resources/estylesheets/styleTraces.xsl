<?xml version="1.0"?>
<!-- The visualizer page: capture controls, the match filter, trace upload and the list of traces. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/traces">
    <div class="visualizer">
      <p>Capture is <b class="state"><xsl:value-of select="substring('stoppedstarted', 1 + 7 * (started = 'true'), 7)"/></b>.
        <a href="?action2=start">Start</a> | <a href="?action2=stop">Stop</a> | <a href="?action2=clear">Clear</a> | <a href="?action2=cache">Clear cache</a></p>
      <form><input type="text" name="match" value="{filter}"/> <input type="submit" value="Filter"/></form>
      <form method="post" enctype="multipart/form-data"><input type="hidden" name="action2" value="upload"/><input type="file" name="uploaded"/> <input type="submit" value="Load trace"/></form>
      <table class="traces">
        <tr><th>Request</th><th>Time</th><th>Duration (ms)</th><th>Source</th><th/></tr>
        <xsl:for-each select="trace">
          <tr class="trace" id="{hash}">
            <td><a href="/tools/ae/view/visualizer/{hash}/trace"><xsl:value-of select="request"/></a></td>
            <td><xsl:value-of select="timestamp"/></td>
            <td><xsl:value-of select="duration"/></td>
            <td><xsl:choose><xsl:when test="loaded = 'true'">loaded</xsl:when><xsl:otherwise>live</xsl:otherwise></xsl:choose></td>
            <td><a href="/tools/ae/view/visualizer/{hash}/save">Save</a> | <a href="/tools/ae/view/visualizer/{hash}/delete">Delete</a></td>
          </tr>
        </xsl:for-each>
      </table>
    </div>
  </xsl:template>
</xsl:stylesheet>
