<?xml version="1.0"?>
<!-- Entity details: the entity's metadata, its parent, documentation and references. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="hash"/>
  <xsl:param name="parentHash"/>
  <xsl:param name="resourceSpaceHash"/>
  <xsl:param name="pageId"/>
  <xsl:param name="hrd"/>
  <xsl:param name="refs"/>
  <xsl:param name="proto"/>
  <xsl:template match="/meta">
    <div id="{$pageId}" class="entity-details" entity="{$hash}">
      <h2><xsl:value-of select="name"/></h2>
      <p><xsl:value-of select="desc"/></p>
      <table>
        <tr><th>Hash</th><td><xsl:value-of select="$hash"/></td></tr>
        <xsl:if test="$parentHash != ''">
          <tr><th>Parent</th><td class="el" entity="{$parentHash}"><xsl:value-of select="$parentHash"/></td></tr>
        </xsl:if>
        <xsl:for-each select="*[not(self::name or self::desc)]">
          <tr><th><xsl:value-of select="local-name()"/></th><td><xsl:value-of select="."/></td></tr>
        </xsl:for-each>
        <xsl:if test="$proto">
          <tr><th>Prototype</th><td entity="{$proto/proto/hash}"><xsl:value-of select="$proto/proto/name"/></td></tr>
        </xsl:if>
      </table>
      <xsl:if test="$hrd != ''">
        <pre class="documentation"><xsl:value-of select="$hrd"/></pre>
      </xsl:if>
      <xsl:if test="$refs">
        <h3>References</h3>
        <table class="refs">
          <tr><th>Module</th><th>Space</th><th>Endpoint</th></tr>
          <xsl:for-each select="$refs/refs/ref">
            <tr>
              <td class="el el-module" entity="{modHash}"><xsl:value-of select="mod"/></td>
              <td class="el el-space" entity="{spHash}"><xsl:value-of select="sp"/></td>
              <td entity="{epHash | lepHash}"><xsl:value-of select="ep | lep"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </xsl:if>
    </div>
  </xsl:template>
</xsl:stylesheet>
