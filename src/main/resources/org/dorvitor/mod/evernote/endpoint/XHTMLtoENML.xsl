<?xml version="1.0"?>
<!-- XHTML to ENML: html/body becomes en-note; elements and attributes that ENML does not allow are
     dropped (an element's text stays, but for head, script and style). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" doctype-system="http://xml.evernote.com/pub/enml2.dtd"/>
  <xsl:variable name="allowed" select="' p div pre ul ol li h1 h2 h3 hr a b i u em strong span br '"/>
  <xsl:template match="/">
    <en-note>
      <xsl:apply-templates select="*[local-name()='html']/*[local-name()='body']/node()"/>
    </en-note>
  </xsl:template>
  <xsl:template match="*">
    <xsl:choose>
      <xsl:when test="contains($allowed, concat(' ', local-name(), ' '))">
        <xsl:element name="{local-name()}">
          <xsl:copy-of select="@style | @title | self::*[local-name()='a']/@href"/>
          <xsl:apply-templates/>
        </xsl:element>
      </xsl:when>
      <xsl:when test="local-name()='script' or local-name()='style' or local-name()='head'"/>
      <xsl:otherwise>
        <xsl:apply-templates/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
