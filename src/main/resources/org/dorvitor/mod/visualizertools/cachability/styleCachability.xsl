<?xml version="1.0"?>
<!-- The cachability check: the two requests compared and a pass or fail row per test, or the error. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/cachability">
    <div class="cachability">
      <form>
        <p>Request 1 <input type="text" name="request1" size="60" value="{request1}"/></p>
        <p>Request 2 <input type="text" name="request2" size="60" value="{request2}"/></p>
        <input type="submit" value="Compare"/>
      </form>
      <xsl:if test="error"><p class="error"><xsl:value-of select="error"/></p></xsl:if>
      <xsl:if test="test">
        <table class="tests">
          <tr><th>Test</th><th>Request 1</th><th>Request 2</th><th>Result</th></tr>
          <xsl:for-each select="test">
            <tr class="{substring('failpass', 1 + 4 * (pass = 'true'), 4)}">
              <td><xsl:value-of select="name"/></td>
              <td><xsl:value-of select="one"/></td>
              <td><xsl:value-of select="two"/></td>
              <td><xsl:value-of select="substring('failpass', 1 + 4 * (pass = 'true'), 4)"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:if>
    </div>
  </xsl:template>
</xsl:stylesheet>
