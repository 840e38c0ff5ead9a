<?xml version="1.0"?>
<!-- Explorer settings: each deployed module with its library flag. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="settings"/>
  <xsl:template match="/modules">
    <div class="explorer-settings">
      <h2>Library modules</h2>
      <table>
        <tr><th>Module</th><th>Identifier</th><th>Library</th></tr>
        <xsl:for-each select="module">
          <xsl:variable name="library" select="boolean($settings/explorer/libraries/library[. = current()/id])"/>
          <tr class="el el-module" entity="{hash}">
            <td><xsl:value-of select="name"/></td>
            <td><xsl:value-of select="id"/></td>
            <td>
              <a href="?library={not($library)}&amp;entity={hash}"><xsl:value-of select="$library"/></a>
            </td>
          </tr>
        </xsl:for-each>
      </table>
      <a href="?delete=true">Reset to the defaults</a>
    </div>
  </xsl:template>
</xsl:stylesheet>
